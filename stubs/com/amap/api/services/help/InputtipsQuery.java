package com.amap.api.services.help;

/**
 * Stand-in for the AMap search SDK's input tips query, which no registry serves here. The
 * stand-in search goes by the keyword alone, so the city is not kept.
 */
public class InputtipsQuery {
    final String keyword;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
    }
}

package com.velrator.plingd.model;

import java.util.List;

/**
 * Response carrying a list of news entries on top of the BaseResponse fields.
 */
public class NewsListRS extends BaseResponse {

    List<News> newsList;

    public List<News> getNewsList() {
        return newsList;
    }

    public void setNewsList(List<News> newsList) {
        this.newsList = newsList;
    }
}

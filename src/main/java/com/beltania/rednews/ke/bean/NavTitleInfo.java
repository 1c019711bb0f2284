/*
 * Mirrors the article/nav reply: a status, a message text and the channels, each an int id with a
 * title.
 */
package com.beltania.rednews.ke.bean;

import java.util.List;

/**
 * article/nav 返回的频道列表
 */
public class NavTitleInfo {
    private int status;
    private String msgContent;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String title;

        /**
         * Channels can also be built in code with this constructor; NavTitleAdapter turns each id
         * into its fragment's string "id" argument.
         */
        public DataBean(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}

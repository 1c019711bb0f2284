/*
 * Mirrors the article/list reply: a status and a data object whose list holds items with id,
 * title, view prices, cover images, label and an open flag.
 */
package com.beltania.rednews.ke.bean;

import java.util.List;

/**
 * article/list 返回的一页文章
 */
public class ArticleList {
    /**
     * status has no getter, so callers read only data.
     */
    private int status;
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {
            private String id;
            private String title;
            private int viewPrice;
            private int maxViewPrice;
            private String coverImgList;
            private String label;
            /**
             * open is the only field with a setter, so callers can mark an item locally; it stays
             * false unless the reply or a caller sets it.
             */
            private boolean open;

            public String getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public int getViewPrice() {
                return viewPrice;
            }

            public int getMaxViewPrice() {
                return maxViewPrice;
            }

            public String getCoverImgList() {
                return coverImgList;
            }

            public String getLabel() {
                return label;
            }

            public boolean isOpen() {
                return open;
            }

            public void setOpen(boolean open) {
                this.open = open;
            }
        }
    }
}

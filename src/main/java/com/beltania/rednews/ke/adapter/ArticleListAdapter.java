/*
 * Binds a list of article beans to rows that show a title, a label, a price range and a cover
 * image, and opens the article detail screen when a row is tapped. The adapter holds the list by
 * reference, so its owner adds or clears beans and calls the notify methods itself.
 * onCreateViewHolder saves the parent's context, and the bind, click and recycle steps all reuse
 * it for Glide and for starting the activity. Each bind resets every view it touches, because
 * holders are reused across positions.
 */
package com.beltania.rednews.ke.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.beltania.rednews.ke.MainKeActivity;
import com.beltania.rednews.ke.bean.ArticleList;
import com.beltania.youwen.R;

import java.util.List;

public class ArticleListAdapter extends RecyclerView.Adapter<ArticleListAdapter.MyViewHolder> {
    private Context context;
    private int colorLabelRed = 0xffff726f;
    private int colorLabelBlue = 0xff80bcff;
    /**
     * Default title colour, applied again on every bind so a holder last used for an opened
     * article does not keep its grey title.
     */
    private int colorTitleColor = 0xff1a1a1a;
    private List<ArticleList.DataBean.ListBean> list;
    private Boolean isScrolling = false;

    public ArticleListAdapter(List<ArticleList.DataBean.ListBean> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Saved here because onBindViewHolder and onViewRecycled have no parent to read it from;
        // RecyclerView creates a holder before binding it, so the context is set by then.
        context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_article, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull MyViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.img != null) {
            // Cancels any pending Glide load and frees the image, so a reused holder does not
            // briefly show the previous cover.
            Glide.with(context).clear(holder.img);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder myViewHolder, int position) {

        final ArticleList.DataBean.ListBean listBean = list.get(position);
        myViewHolder.title.setText(listBean.getTitle());
        myViewHolder.title.setTextColor(colorTitleColor);
        // Prices are stored in hundredths and divided by 100, so a viewPrice of 5 and a
        // maxViewPrice of 20 show as 0.05 - 0.20元/阅读.
        myViewHolder.price.setText(String.format("%.2f - %.2f元/阅读", (double) listBean.getViewPrice() / 100, (double) listBean.getMaxViewPrice() / 100));
        Glide.with(context).load(listBean.getCoverImgList()).into(myViewHolder.img);
        if (listBean.getLabel() != null && listBean.getLabel().length() > 0) {
            myViewHolder.tag.setText(listBean.getLabel());
            myViewHolder.tag.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so an empty label leaves no gap; this branch also hides
            // a tag left visible by the holder's earlier position.
            myViewHolder.tag.setVisibility(View.GONE);
        }


        myViewHolder.redNum.setVisibility(View.INVISIBLE);
        // already opened articles are shown with a grey title
        if (listBean.isOpen()) {
            myViewHolder.title.setTextColor(Color.GRAY);
        }

        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the shared bean itself, so the grey title survives rebinding and scrolling
                // for as long as the list keeps this bean.
                listBean.setOpen(true);
                myViewHolder.title.setTextColor(Color.GRAY);

                Intent intent = new Intent(context, MainKeActivity.class);
                intent.putExtra("showType", "article/detail");
                intent.putExtra("id", listBean.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView tag;
        TextView price;
        TextView redNum;
        ImageView img;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.record_list_1t_title);
            tag = itemView.findViewById(R.id.record_list_item_1t_high);
            price = itemView.findViewById(R.id.record_list_item_1t_price);
            redNum = itemView.findViewById(R.id.record_list_item_1t_read_num);
            img = itemView.findViewById(R.id.record_list_1t_image);
        }
    }

    public void setScrolling(boolean scrolling) {
        isScrolling = scrolling;
    }
}

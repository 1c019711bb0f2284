/*
 * Sets up the home screen. A loading image covers the content and is hidden after two seconds. A
 * bottom bar is built with a single tab that hosts HomeFr in the view with id fl. The bar itself
 * stays GONE.
 */
package com.beltania.rednews.ke;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.beltania.rednews.util.Util;
import com.beltania.youwen.R;

public class HomeActivity extends Activity {

    BottomBar mBottomBar;
    ImageView ivLoading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ke_activity_home);
        ivLoading = findViewById(R.id.main_iv_loading);
        Bitmap bmp = Util.readBitMap(this, R.drawable.loading);
        ivLoading.setImageBitmap(bmp);
        ivLoading.setVisibility(View.VISIBLE);
        // The hide runs from the image view's own message queue about 2000 ms after onCreate,
        // whether or not the content has finished loading.
        ivLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivLoading.setVisibility(View.INVISIBLE);
            }
        },2000);
        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setVisibility(View.GONE);

        mBottomBar.setContainer(this, R.id.fl)
                .setTitleSize(12)
                .setTitleBeforeAndAfterColor("#FF666666", "#ff5d5e")
                .addItem(HomeFr.class, "看点", R.drawable.tab1, R.drawable.tab1_s)
                .build();
    }
}

/*
 * Shows a frozen frame of a host view's video under a loading spinner. prepare finds a TextureView
 * or SurfaceView inside host and copies a downscaled frame from it. mount then lays a full-screen
 * FrameLayout with that bitmap and a spinner over the activity content and runs ready. On the
 * SurfaceView path mount can be reached twice, so the mounted and disposed flags let it act at
 * most once.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

final class OriginalHistoryFrame{
    /**
     * Main-thread handler that receives PixelCopy results and runs the fallback mount timer.
     */
    static final Handler ui=new Handler(Looper.getMainLooper());
    final Activity activity;
    final View host;
    Bitmap image;
    FrameLayout container;
    boolean disposed,mounted;
    OriginalHistoryFrame(Activity activity,View host){this.activity=activity;this.host=host;}
    // Finds the first visible video surface inside the given view tree.
    static View render(View view){if(view instanceof TextureView||view instanceof SurfaceView)return view;if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++){View child=render(group.getChildAt(i));if(child!=null&&child.isShown())return child;}}return null;}
    void prepare(Runnable ready){
        // Returns without ever calling ready when any of these checks fails, so the caller gets no
        // signal.
        if(disposed||!OriginalHistoryChannel.heading||!host.isShown()||!activity.hasWindowFocus())return;
        View source=render(host);
        int width=host.getWidth(),height=host.getHeight();
        Runnable mount=new Runnable(){public void run(){
            if(disposed||mounted)return;
            // Checked again because mount can run up to 180 ms later; failing here disposes the
            // frame and skips ready.
            if(!activity.hasWindowFocus()||!OriginalHistoryChannel.heading||!host.isAttachedToWindow()){release();return;}
            mounted=true;
            FrameLayout content=activity.findViewById(android.R.id.content);
            container=new FrameLayout(activity);
            container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            container.setBackgroundColor(0xff161418);
            container.setClickable(true);
            container.setFocusable(false);
            if(image!=null){ImageView frozen=new ImageView(activity);frozen.setScaleType(ImageView.ScaleType.FIT_XY);frozen.setImageBitmap(image);container.addView(frozen,new FrameLayout.LayoutParams(-1,-1));}
            ProgressBar spinner=new ProgressBar(activity);
            // Side is height/22 clamped to 24..48 px: height 1080 gives 49, clamped to 48, with a
            // 24 px margin.
            int spinnerSize=Math.max(24,Math.min(48,height/22)),spinnerMargin=spinnerSize/2;
            spinner.setIndeterminateTintList(ColorStateList.valueOf(0xffe4c984));
            FrameLayout.LayoutParams spinnerParams=new FrameLayout.LayoutParams(spinnerSize,spinnerSize,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            spinnerParams.bottomMargin=spinnerMargin;
            container.addView(spinner,spinnerParams);
            content.addView(container,new FrameLayout.LayoutParams(-1,-1));
            ready.run();
        }};
        // Secure windows and tiny views are not captured; the overlay is shown without a snapshot.
        if((activity.getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_SECURE)!=0||width<2||height<2){mount.run();return;}
        // Caps the longest side at 1280 without upscaling: 1920x1080 gives a 1280x720 bitmap.
        float scale=Math.min(1f,1280f/Math.max(width,height));
        int bitmapWidth=Math.max(2,(int)(width*scale)),bitmapHeight=Math.max(2,(int)(height*scale));
        try{
            if(source instanceof TextureView){image=((TextureView)source).getBitmap(bitmapWidth,bitmapHeight);mount.run();return;}
            // The copy callback or the 180 ms timer mounts, whichever comes first; a late, failed
            // or post-release copy is recycled.
            if(source instanceof SurfaceView){Bitmap shot=Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.ARGB_8888);PixelCopy.request((SurfaceView)source,shot,copyResult->{if(!disposed&&!mounted&&copyResult==PixelCopy.SUCCESS)image=shot;else shot.recycle();mount.run();},ui);ui.postDelayed(mount,180);return;}
        }catch(RuntimeException ignored){}
        mount.run();
    }
    /**
     * Setting disposed makes a still-pending callback or timer return early in mount.
     */
    void release(){disposed=true;if(container!=null){if(container.getParent() instanceof ViewGroup)((ViewGroup)container.getParent()).removeView(container);container.removeAllViews();container=null;}image=null;}
}

/*
 * Full-screen, swipeable, zoomable gallery of remote images with a close button and a "page/total"
 * caption. onCreate splits the comma-separated "image" extra, takes its first entry as the image
 * to open on, keeps the rest in the static items list, and creates one PhotoView per item for the
 * adapter. The adapter reads items by the same position as its view array, so the two must keep
 * the same length and order; both sit in static fields shared with the nested class. Changing
 * pages resets every view's zoom and updates the caption through the overridden setTitle(int).
 */
package kr.co.mimetor.jangbojacom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.mimetor.jangbojacom.custom.CustomViewPager;

public class ImageViewPagerActivity extends Activity {

	/**
	 * Static so the nested adapter can read the URLs; each onCreate replaces it with the latest
	 * gallery's list.
	 */
	public static ArrayList<String> items;
  String selectedImg = "";
 public TextView tv_title;
	
	TouchImageAdapter adapter;
    /**
     * One view per item, indexed like items; the pager reuses these same objects whenever a page
     * is rebuilt.
     */
    PhotoView[] imageViews;
    private ScaleGestureDetector mScaleGestureDetector;
    private float mScaleFactor = 3.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view_pager);

		// The extra must be present, or split throws. Example: "b.jpg,a.jpg,b.jpg,c.jpg" gives
		// selectedImg "b.jpg" and items [a.jpg, b.jpg, c.jpg]; the loop below finds index 1 and
		// the caption reads 2/3.
		String msg = getIntent().getStringExtra("image");
       items  = new ArrayList<String>(Arrays.asList(msg.split(",")));
       selectedImg = items.get(0);
        items.remove(0);

        // Stays 0 when the selected image is absent from the rest of the list; if it appears more
        // than once, the first match wins.
        int pagerCurrentIndex = 0;
        for (int i = 0; i < items.size(); i++) {

            if (items.get(i).equals(selectedImg)) {
                pagerCurrentIndex = i;

                break;
            }


        }
		((ImageView) findViewById(R.id.iv_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
               finish();
			}
		});

        tv_title = (TextView) findViewById(R.id.tv_title);
        setTitle(pagerCurrentIndex);

		CustomViewPager pager = (CustomViewPager)findViewById(R.id.view_pager);
		// Keeps up to three pages on each side of the current one attached, so nearby images are
		// not reloaded on every swipe.
		pager.setOffscreenPageLimit(3);

        imageViews = new PhotoView[items.size()];
        for (int i = 0; i < imageViews.length; i++) {
            PhotoView photoview = new PhotoView(getApplicationContext());
            imageViews[i] = photoview;
        }
        adapter = new TouchImageAdapter(getApplicationContext());
        adapter.setItems(imageViews);
		pager.setAdapter(adapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                for(int i=0; i<imageViews.length; i++){
                    // Resetting every view, not only the new page, means no page is still zoomed
                    // when the user swipes back to it.
                    if ( imageViews[i].getScale() != 1.0f){
                        imageViews[i].setScale(1.0f);
                    }
                }
                setTitle(position);
            }

        });
		pager.setCurrentItem(pagerCurrentIndex);
	}

    /**
     * Overrides Activity.setTitle(int), which normally takes a string resource id, to show a
     * 1-based position over the total instead, e.g. position 0 of 3 shows 1/3; any caller passing
     * a resource id gets this behaviour too.
     */
    @Override
    public void setTitle(final int position) {
        String text = String.format("%s/%s", position + 1, items.size());
        tv_title.setText(text);
    }


	static class TouchImageAdapter extends PagerAdapter {
		private Context mContext;
       /**
        * Static, so every adapter instance shares the array last set; getCount and instantiateItem
        * both read it.
        */
       private static PhotoView[] imageViewArr;
        public TouchImageAdapter() {
        }

        public TouchImageAdapter(Context context) {
            this.mContext= context;
        }

       public void setItems(PhotoView[] imageViewArr) {
          this.imageViewArr = imageViewArr;
       }

       public PhotoView getItem(int position) {
           return imageViewArr[position];
       }
		@Override
		public int getCount() {
            return imageViewArr.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
           // An empty entry, as a doubled comma in "a.jpg,,b.jpg" produces, shows the close
           // drawable instead of loading anything.
           if(!items.get(position).equals("")) {
               String url = items.get(position);
               if( !url.startsWith("http"))
                url = "http:" + url;

               // On API 21 and below the load gets a callback that shrinks large bitmaps after
               // loading; newer versions load directly into the view.
               if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                  Picasso.with(mContext).load(url).error(R.drawable.btn_photo_view_close_p)
                          .into(imageViewArr[position],new com.squareup.picasso.Callback(){
                                                   @Override public void onSuccess() {
                                                       // Picasso invokes this callback on the main thread,
                                                       // so the Handler binds to the main looper and the
                                                       // zero delay only defers the resize to a later
                                                       // message.
                                                       final Handler handler = new Handler();
                                                       handler.postDelayed(new Runnable() {
                                                           @Override public void run() {
                                                               // If the drawable is not a BitmapDrawable or any
                                                               // other step fails, the exception is caught and the
                                                               // image stays as Picasso set it.
                                                               try {

                                                                   // 4096px 이상인 이미지는 축소해서 표시
                                                                   Bitmap bmp = ((BitmapDrawable) imageViewArr[position].getDrawable()).getBitmap();
                                                                   int width = bmp.getWidth();
                                                                   int height = bmp.getHeight();
                                                                   Boolean shouldScale = false;
                                                                   if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP &&(width >= 4096 || height >= 4096)) {
                                                                       shouldScale = true;
                                                                   }
                                                                   if (shouldScale) {
                                                                       int widthMax = 4096;
                                                                       // Divides both sides by the smallest whole factor
                                                                       // that brings each below 4096, keeping the aspect
                                                                       // ratio; e.g. 5000x3000 gives max(2, 1) = 2 and a
                                                                       // 2500x1500 bitmap, and a side of exactly 4096 also
                                                                       // gives factor 2.
                                                                       int newSideSize = Math.max(width / widthMax + 1, height / widthMax + 1);
                                                                       Bitmap scaled = Bitmap.createScaledBitmap(bmp, width / newSideSize, height / newSideSize, true);
                                                                       imageViewArr[position].setImageBitmap(scaled);
                                                                   } else imageViewArr[position].setImageBitmap(bmp);
                                                               } catch (Exception e) {
                                                               }
                                                           }
                                                       }, 0);
                                                   }

                                                   @Override public void onError() {
                                                       }
                                               }
                          );
              } else {
                  Picasso.with(mContext).load(url).error(R.drawable.close_btn_img_black).into(imageViewArr[position]);

              }
           } else  {
               imageViewArr[position].setImageResource(R.drawable.btn_photo_view_close_p);
           }
			// The same PhotoView comes back whenever a page is rebuilt; this only works because
			// destroyItem has removed it from the container, as a view that still has a parent
			// cannot be added again.
			container.addView(imageViewArr[position], ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			return imageViewArr[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so identity is
			// enough.
			return view == object;
		}
	}
}

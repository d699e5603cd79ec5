/*
 * A labelled slider view that snaps between a list of items. Item i sits at progress i*100 on the
 * inner SeekBar. Drags by the user snap to the nearest multiple of 100, and only these snapped or
 * programmatic changes reach the external listeners. A custom ThumbDrawable draws a white circle
 * with a black outline, optionally with a bitmap set directly or fetched from a URL on a
 * background thread. setSelections must be called before the selection methods have any effect,
 * and the optional left and right icons come from XML attributes.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.kostas.iqtaxi.GeneralUtils;

import gr.iqs.iqtaxi_azure.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import miscutils.controls.WidgetConstants;

import org.apache.commons.lang.ArrayUtils;

public class Slider extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private View view;
    private LinearLayout sliderSelectionLabels;
    private TextView bottomSlidersCarsNumberLabel;
    private boolean showText;
    private SeekBar seekbar;
    private ThumbDrawable thumbDrawable ;
    /**
     * Items in slider order; null until setSelections runs, and the progress-to-index maths
     * assumes one item per 100 steps.
     */
    private Object[] selections;

    public interface OnProgressChangedListener {
        public void onProgressChanged(SeekBar seekbar, int progress);
    }

    public interface OnItemChangedListener {
        public void onItemChanged(Slider slider, Object item);
    }

    private OnProgressChangedListener externalProgressChangedListener;
    private OnItemChangedListener externalItemChangedListener;

    public void setExternalProgressChangedListener(OnProgressChangedListener progressChangedListener ) {
        externalProgressChangedListener = progressChangedListener;
    }

    public void setExternalItemChangedListener(OnItemChangedListener itemChangedListener ) {
        externalItemChangedListener = itemChangedListener;
    }


    /**
     * Matches by equals and takes the first match; an item not in the list leaves the slider
     * unchanged.
     */
    public void selectItem(final Object item) {
        int pos=-1;
        if(selections!=null&&selections.length>0)
            pos = ArrayUtils.indexOf(selections,item);

        if(pos>-1)
            this.setProgressByIndex(pos);
    }

    public Object getSelectedItem(){
        // Integer division maps progress to an item, so progress 200 gives selections[2].
        return selections!=null&&selections.length>0 ? selections[seekbar.getProgress()/100] : null;
    }

    public void selectItemByIndex(int i) {
        // A negative index is clamped to 0; an index at or past the end is ignored.
        if(selections!=null&&i<selections.length)
            this.setProgressByIndex(Math.max(0,i));
    }

    public void setThumb(final Bitmap bitmap){
        thumbDrawable.setBitmap(bitmap);
    }

    /**
     * Fetches and decodes the image on a new thread; a failed connection leaves the thumb
     * unchanged, and a body that does not decode gives a null bitmap, which clears the thumb
     * image.
     */
    public void setThumbFromUrl(final String image_url){
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    URL url = new URL(image_url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    final Bitmap myBitmap = BitmapFactory.decodeStream(input);

                    // set on the UI thread, where the thumb is drawn
                    post(new Runnable() {
                        public void run() {
                            thumbDrawable.setBitmap(myBitmap);
                        }
                    });

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }};
        new Thread(runnable).start();
    }

    public Slider(Context context) {
        super(context);
        init(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Slider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // Inflated without a parent, so the layout params set on the next line take the place of
        // any declared on the layout's root.
        view = LayoutInflater.from(context).inflate(R.layout.slider, null);
        this.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // getDimension returns pixels as a float; the cast truncates it.
        int padding = (int)this.getResources().getDimension(R.dimen.cell_padding);

        view.setPadding(padding,padding,padding,padding);

        sliderSelectionLabels =(LinearLayout)view.findViewById(R.id.sliderSelectionLabels);
        ImageView sliderLeftImage =(ImageView)view.findViewById(R.id.sliderLeftImage);
        ImageView sliderRightImage =(ImageView)view.findViewById(R.id.sliderRightImage);
        bottomSlidersCarsNumberLabel =(TextView)view.findViewById(R.id.bottomSlidersCarsNumberLabel);
        seekbar =(SeekBar) view.findViewById(R.id.sliderSeekbar);
        seekbar.setOnSeekBarChangeListener(this);

        // ThumbDrawable reads seekbar while drawing, so it is created only after seekbar has been
        // found.
        thumbDrawable = new ThumbDrawable();
        seekbar.setThumb(this.thumbDrawable);

        // With no attributes (the code-only constructor) both side images keep whatever the layout
        // gives them.
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Slider);
            try {

                int leftImageID = a.getResourceId(R.styleable.Slider_sliderLeftIcon, 0);
                int rightImageID = a.getResourceId(R.styleable.Slider_sliderRightIcon,0);

                // A resource ID of 0 means the attribute was not set, so the image view is hidden
                // instead of left empty.
                if(leftImageID!=0)
                    sliderLeftImage.setImageResource(leftImageID);
                else
                    sliderLeftImage.setVisibility(View.GONE);

                if(rightImageID!=0)
                    sliderRightImage.setImageResource(rightImageID);
                else
                    sliderRightImage.setVisibility(View.GONE);


            } catch (Exception e) {
                GeneralUtils.debug(e);
            } finally {

                a.recycle();
            }
        }

    }

    public void setTitle(String txt) {
        bottomSlidersCarsNumberLabel.setText(txt);
    }



    public void setSelections(final boolean showText, final Object[] selections) {
        this.showText=showText;
        this.selections = selections;
        // Max is (n-1)*100, so 3 items give max 200 with stops at 0, 100 and 200.
        seekbar.setMax((selections.length-1)*100);
        sliderSelectionLabels.setVisibility(showText ? View.VISIBLE : View.GONE);
        if(showText) {
            sliderSelectionLabels.removeAllViews();

            int i =0;
            for(Object o:selections) {

                TextView txt =new TextView(getContext());
                txt.setText(o.toString());
                txt.setGravity(Gravity.CENTER);
                txt.setLines(1);
                txt.setSingleLine(true);
                txt.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                // End labels get half the weight of inner ones so inner labels centre on their
                // stops: with 3 items the weights 0.5, 1, 0.5 centre the middle label at half the
                // width, matching progress 100 of 200.
                txt.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, i==0||i==selections.length-1 ? 0.5f : 1f));
                sliderSelectionLabels.addView(txt);
                i++;
            }

        }
    }

    private void setProgressByIndex(int itemPos){
        seekbar.setProgress(itemPos*100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Changes before setSelections are ignored, because there is no item to map progress to.
        if(selections==null)
            return;

        // Only programmatic changes notify the listeners. A user change is snapped instead, and
        // that snap calls back here with fromUser false, so listeners see only stop positions.
        if(!fromUser) {

            if(externalProgressChangedListener!=null)
                externalProgressChangedListener.onProgressChanged(seekBar, progress);

            if(externalItemChangedListener!=null) {
                // The bounds check drops progress that maps past the last item.
                int index = progress/100;
                if(selections.length>0&&index<selections.length)
                 externalItemChangedListener.onItemChanged(this,selections[index]);
            }


        }

        else
            onStopTrackingTouch(seekBar);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Rounds progress to the nearest stop: 130 gives position 1.3, endpoint 1, no round-up, so
        // progress becomes 100.
        float position = seekBar.getProgress()/100f;
        int endpoint = (int) position;
        // Exactly half rounds down: 150 snaps to 100 while 151 snaps to 200.
        boolean roundup = (position - endpoint) > 0.5f;
        int nearestIndex = endpoint + (roundup ? 1 : 0);
        this.setProgressByIndex(nearestIndex);
    }

    /**
     * Replacing the thumb removes ThumbDrawable from the bar, so later setThumb(Bitmap) or
     * setThumbFromUrl calls change a drawable that is no longer shown.
     */
    public void setThumb(Drawable drawable) {
        seekbar.setThumb(drawable);
    }

    /**
     * Draws the thumb itself from the seekbar's clip bounds and progress rather than from its own
     * bounds.
     */
    public class ThumbDrawable extends Drawable {

        /**
         * Outline width in pixels, subtracted from the radius so the outline stays inside the
         * clip.
         */
        private static final float STROKE_SIZE = 1f;
        private Rect bounds= new Rect();
        private float r;
        private Paint paint =  WidgetConstants.fillPaint(Color.WHITE);
        private Paint strokePaint =  WidgetConstants.strokePaint(Color.BLACK,STROKE_SIZE);
        private float cx,cy;
        private Bitmap bitmap;
        private Bitmap scaledBitmap;
        private float progress;
        private RectF bitmapBounds = new RectF();



        @Override
        public void draw(Canvas canvas) {

            canvas.getClipBounds(bounds);
            // The radius is half the clip's shorter side minus the stroke; a 42-pixel-high clip
            // gives 21 - 1 = 20.
            r = Math.min(bounds.width(),bounds.height())/2f;
            r-=STROKE_SIZE;
            progress =  seekbar.getProgress() / ((float)seekbar.getMax());
            // Moves the centre from x = 0 at the start to right - r at the end: with right 400, r
            // 20 and progress 0.5, cx = 200 - 10 = 190.
            cx = bounds.right*progress-r*progress;

            cy = bounds.centerY();
            canvas.drawCircle(cx, cy, r, paint);
            canvas.drawCircle(cx, cy, r, strokePaint);

            if(bitmap!=null&&!bitmap.isRecycled())
            {
                // The bitmap box is 90% of the diameter, so r 20 gives a 36x36 box.
                bitmapBounds.set(0, 0,r*2f*0.9f, r*2f*0.9f);
                // Scaled once and reused; a later change in radius keeps the old size until
                // setBitmap clears the cached copy.
                if(scaledBitmap==null)
                    scaledBitmap = createdScaledAspectRatioBitmap(bitmapBounds,bitmap);
                canvas.drawBitmap(scaledBitmap,cx-bitmapBounds.width()/2f,cy-bitmapBounds.height()/2f,null);
            }
        }


        /**
         * Keeps the aspect ratio and sets the bitmap's longer side to the box's shorter side. For
         * example, 100x50 into 36x36 gives 36x18, and 50x100 gives 18x36.
         */
        public Bitmap createdScaledAspectRatioBitmap(RectF r,Bitmap bmp){
            float ratio = (float) bmp.getWidth() / (float) bmp.getHeight();
            float dim =  Math.min(r.width(),r.height());
            float nw,nh;
            if(ratio<1f){
                nh = dim;
                nw = ratio * nh;
            } else {
                nw = dim;
                nh = nw / ratio;
            }
            // Filtering is off, so scaling uses nearest-neighbour sampling.
            return Bitmap.createScaledBitmap(bmp, (int)nw,(int) nh, false);
        }



        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {


        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        /**
         * Only the scaled copy is recycled, so the next draw rebuilds it from the new bitmap; the
         * bitmap passed in is left to its caller.
         */
        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            if(scaledBitmap!=null&&!scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();
                scaledBitmap = null;
            }
            invalidateSelf();
        }
    }
}

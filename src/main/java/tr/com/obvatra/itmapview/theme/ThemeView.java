/*
 * Draws each FOI's downloaded bitmap at its translate offsets. addFOI starts one Volley image
 * request per FOI, stores each bitmap in its FOI as it arrives and redraws. Once as many requests
 * have finished, successful or not, as the list holds, the listener's onDisplayed fires.
 * updateFOIs swaps in a list without downloading, and removeAll clears it.
 */
package tr.com.obvatra.itmapview.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;

import tr.com.obvatra.itmapview.VolleyManager;

public class ThemeView extends View {

    /**
     * Counts finished requests since the last addFOI, failures included.
     */
    private int downloadCount = 0;

    private ArrayList<ITMapThemeFOI> themeFOIList;

    private IThemeViewListener listener;

    public interface IThemeViewListener {

        void onDisplayed();

    }

    public ThemeView(Context context) {
        super(context);
    }

    public ThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (themeFOIList != null) {

            for (ITMapThemeFOI foi : themeFOIList) {

                // FOIs whose image has not arrived are skipped. The cast requires that only
                // Bitmaps are stored in foiImage.
                if (foi.foiImage != null) {

                    canvas.drawBitmap((Bitmap) foi.foiImage, foi.translateX, foi.translateY, null);

                }

            }

        }

        super.onDraw(canvas);
    }

    /**
     * An empty list starts no requests, so onDisplayed never fires for it.
     */
    public void addFOI(final ArrayList<ITMapThemeFOI> pThemeFOIList) {

        themeFOIList = pThemeFOIList;

        downloadCount = 0;

        for (final ITMapThemeFOI themeFOI : pThemeFOIList) {

            // A maximum width and height of 0 let Volley decode the image at its full size.
            ImageRequest ir = new ImageRequest(themeFOI.imgurl, new Response.Listener<Bitmap>() {

                @Override
                public void onResponse(Bitmap pResponse) {

                    themeFOI.foiImage = pResponse;

                    downloadCount++;

                    if(downloadCount >= pThemeFOIList.size() && listener != null){

                        listener.onDisplayed();

                    }

                    invalidate();

                }

            }, 0, 0, null, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError pError) {

                    // A failed image leaves foiImage null, so onDraw skips that FOI; it still
                    // counts towards the completion check, and no redraw is triggered.
                    Log.d("", "");

                    downloadCount++;

                    if(downloadCount >= pThemeFOIList.size() && listener != null){

                        listener.onDisplayed();

                    }

                }

            });

            VolleyManager.getInstance(getContext()).addToRequestQueue(ir);

        }

    }

    /**
     * Starts no downloads; FOIs without a stored image are not drawn.
     */
    public void updateFOIs(ArrayList<ITMapThemeFOI> pThemeFOIList) {

        themeFOIList = pThemeFOIList;

        invalidate();

    }

    public void removeAll() {

        themeFOIList = null;

        invalidate();

    }

    public void setListener(IThemeViewListener pListener){

        listener = pListener;

    }

}

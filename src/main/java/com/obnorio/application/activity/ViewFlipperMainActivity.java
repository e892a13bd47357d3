/*
 * Shows a tutorial as pages in a ViewFlipper, turned by horizontal swipes, and closes on the close
 * button or on back. A swipe is measured as the horizontal difference between touch-down and
 * touch-up, so it spans two calls of onTouchEvent that share touchStartX.
 */
package com.obnorio.application.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.obnorio.application.R;

public class ViewFlipperMainActivity extends AppCompatActivity{
	 
	ImageView closeButton;
    /**
     * X position from the last ACTION_DOWN, compared on the next ACTION_UP.
     */
    private float touchStartX;

    private  ViewFlipper flipper;;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if(getSupportActionBar() != null){
			getSupportActionBar().hide();
		}

        setContentView(R.layout.activity_tutorial);
        flipper = findViewById(R.id.view_flipper);
        closeButton = findViewById(R.id.bClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
 
    @Override
    public boolean onTouchEvent(final MotionEvent touchevent) 
    {
     // when user first touches the screen we get the x coordinate
        switch (touchevent.getAction())
        {
        	case MotionEvent.ACTION_DOWN:
        	{
	            touchStartX = touchevent.getX();
	            break;
        	}
 
        	case MotionEvent.ACTION_UP: 
        	{
        		// For example, down at x=100 and up at x=300 counts as left to right. Equal
        		// positions match neither branch, so a plain tap turns no page.
        		final float currentX = touchevent.getX();
     
                //if left to right sweep event on screen
                if (touchStartX < currentX) 
                {
                	// On the first page this swipe is ignored.
                	if(flipper.getDisplayedChild() == 0)
                	    return false;
                	
                    flipper.setInAnimation(ViewFlipperMainActivity.this, R.anim.in_from_left);
                    flipper.setOutAnimation(ViewFlipperMainActivity.this, R.anim.out_to_right);
                    flipper.showNext();
                }
     
                // If right to left swipe on screen
                if (touchStartX > currentX) 
                {
                	// On the page at index 1 this swipe closes the screen. finish does not end
                	// this method, so the animations and showPrevious below still run.
                	if(flipper.getDisplayedChild() == 1)
                		finish();

                    flipper.setInAnimation(ViewFlipperMainActivity.this, R.anim.in_from_right);
                    flipper.setOutAnimation(ViewFlipperMainActivity.this, R.anim.out_to_left);
                    flipper.showPrevious();
                }
                break;
        	}
        }
     
     // Returns false for every event, including handled swipes.
     return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}

/*
 * Linear layout panel that takes its animation duration from the duration XML attribute and loads
 * a fade animation when built. A nested saved-state class carries one visibility int through a
 * parcel. An animation listener sets the panel to GONE once an animation it is attached to ends.
 */
package com.mivorio.dev842139.app1070169;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);		
		// The duration attribute is read as the animation duration in milliseconds, falling back
		// to 300 when unset.
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);		
		duration = styledAttributes.getInt(R.styleable.SlidingPanel_duration, 300);
        // Recycling returns the attribute array for reuse, so it must come after the last read
        // from it.
        styledAttributes.recycle();
        // The fade animation is loaded once per panel and kept in the field.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}        

	static class SavedState extends BaseSavedState {
	    int visibility;
	 
	    /**
	     * Reads the visibility after the base state, which matches the write order in
	     * writeToParcel.
	     */
	    private SavedState(Parcel in) {
	        super(in);
	        visibility = in.readInt();
	    }
	 
	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        out.writeInt(visibility);
	    }
	 
	    public static final Parcelable.Creator<SavedState> CREATOR
	            = new Parcelable.Creator<SavedState>() {
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }
	 
	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	
		@Override
		public void onAnimationRepeat(Animation animation) {}
	
		@Override
		public void onAnimationStart(Animation animation) {}
	};
}

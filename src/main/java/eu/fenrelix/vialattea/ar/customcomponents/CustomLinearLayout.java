/*
 * A LinearLayout that stores its right and bottom edges after each layout pass and then calls one
 * registered listener, so a caller can read getLayoutWidth and getLayoutHeight once gotLayout
 * fires.
 */
package eu.fenrelix.vialattea.ar.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout{
		
		private int m_width;
		private int m_height;
		private OnLayoutListener m_onlayotListener;

		public int getLayoutWidth() {
			return m_width;
		}
		
		public int getLayoutHeight() {
			return m_height;
		}


		public CustomLinearLayout(Context context){
		    super(context);
		}
		
		/**
		 * _rotation is ignored; this behaves like the one-argument constructor.
		 */
		public CustomLinearLayout(Context context, int _rotation){
		    super(context);
		}
		
		public CustomLinearLayout(Context context, AttributeSet attrs){
		    super(context, attrs);
		}
		
		@Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		    super.onLayout(changed, l, t, r, b);
	         // r and b are edge coordinates relative to the parent, so they equal width and height
	         // only when the layout starts at left 0 and top 0.
	         m_width = r;
	         m_height = b;
	         // setOnLayoutListener must be called before the first layout pass, since a null
	         // listener makes this call throw.
	         m_onlayotListener.gotLayout();
	    }

		public interface OnLayoutListener {
			 void gotLayout();
		}
		public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
			 this.m_onlayotListener = onLayoutListener;
		}
		


}

/*
 * A LinearLayout that draws rotated: onDraw turns the canvas about its centre by m_rotation
 * degrees, and dispatchDraw applies m_matrix before the children are drawn.
 */
package eu.fenrelix.vialattea.ar.customcomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class OldCustomLinearLayout extends LinearLayout{

		/**
		 * Defaults to 10 degrees, but m_matrix starts as the identity and stays so until
		 * setRotation is called.
		 */
		private int m_rotation=10;
		Matrix m_matrix = new Matrix();
		
		public OldCustomLinearLayout(Context context){
		    super(context);
		}
		
		public OldCustomLinearLayout(Context context, int _rotation){
		    super(context);
		    this.m_rotation=_rotation;
		}
		
		public OldCustomLinearLayout(Context context, AttributeSet attrs){
		    super(context, attrs);
		}
		
		public void setRotation(int _rotation){
			this.m_rotation = _rotation;
			// postRotate adds to the matrix's rotation instead of replacing it, so calling
			// setRotation(30) twice gives a 60-degree matrix while m_rotation is 30.
			m_matrix.postRotate(m_rotation);
		}

		@Override
		protected void onDraw(Canvas canvas) {
		    canvas.rotate(this.m_rotation, canvas.getWidth()/2, canvas.getHeight()/2);
		    super.onDraw(canvas);
		}
		
		@Override
		protected void dispatchDraw(Canvas canvas) {
			canvas.concat(m_matrix);
			super.dispatchDraw(canvas);
		    canvas.save();
		}
}

/*
 * Draws a chart of fan on/off periods as gray and green bands, plus outside and average inside
 * temperature lines in white and red. Time runs left to right when bModeH is set, otherwise top to
 * bottom. onSizeChanged and toogleDisplayMode compute the plot size X_LENGTH/Y_LENGTH, reallocate
 * tempOut, tempIns and fanState with one slot per pixel along the time axis, and pass Y_LENGTH to
 * the listener. The caller then fills those public arrays with pixel offsets and calls
 * updateFillData, which marks the data ready and triggers a redraw; until then onDraw shows a
 * loading message.
 */
package com.zalvetra.smartcaijiao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalvetra.toeflwords.service.CaijiaoTags;

public class TileView extends View {

	private static final String Tag = "TitleView";
	
	private int width = 0;
	private int height = 0;
	
	/**
	 * Margins in pixels: X_OFFSET is the gap left of the plot for labels, Y_OFFSET the gap above
	 * it, Z_MARGIN the gap below it, and X_MARGIN the gap on the right, also used as the x of
	 * left-side labels.
	 */
	private final int X_OFFSET = 40, Y_OFFSET = 95, Z_MARGIN = 15, X_MARGIN = 5;
	public int X_LENGTH = 0, Y_LENGTH = 0;
	public boolean bModeH = true;
	/**
	 * Time at the end of the time axis. It positions the 00:00/12:00 ticks, is printed as a label,
	 * and defaults to the construction time.
	 */
	public long maxShowTime = System.currentTimeMillis();
	private boolean bDataFilled = false;
	
	private Function listener = null;
	private Paint paint = new Paint();
	
	/**
	 * Indexed by pixel along the time axis. Temperatures are pixel offsets from the -10℃ axis, and
	 * values below 3 mean no sample. A fanState[i][0] of 100 or 101 marks a change of fan state;
	 * other values are ignored.
	 */
	public int[] tempOut = null, tempIns = null;
	public int[][] fanState = null; 
       
	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Log.d(Tag, "init TileView");
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Log.d(Tag, "TileView onDraw");
		
		// Data is drawn before the axes so the labels and axis lines stay on top.
		if(bModeH){
			if(bDataFilled)
				DrawDataCaiH(canvas);
			else
				canvas.drawText("正在加载数据...", width / 2 - 150, height / 2, paint); 
			DrawFlagH(canvas);		
		}
		else {
			if(bDataFilled)
				DrawDataCai(canvas);
			else
				canvas.drawText("正在加载数据...", width / 2 - 150, height / 2, paint); 
			DrawFlag(canvas);
		}
	}

	private void DrawFlag(Canvas canvas) {
		
		paint.setColor(Color.WHITE);
		
		canvas.drawLine(X_OFFSET, Y_OFFSET, width - X_MARGIN, Y_OFFSET, paint);
		canvas.drawLine(X_OFFSET, Y_OFFSET, X_OFFSET, height - Z_MARGIN, paint);
		
		// The temperature scale spans 50 degrees over X_LENGTH in five equal steps. With X_LENGTH
		// 500, 0℃ sits 100 px and 30℃ sits 400 px right of the axis.
		canvas.drawText("-10℃", X_OFFSET, Y_OFFSET - 5, paint); 
		canvas.drawText("0℃", X_OFFSET + X_LENGTH / 5, Y_OFFSET - 5, paint); 
		canvas.drawText("10℃", X_OFFSET + X_LENGTH * 2 / 5, Y_OFFSET - 5, paint); 
		canvas.drawText("20℃", X_OFFSET + X_LENGTH * 3 / 5, Y_OFFSET - 5, paint); 
		canvas.drawText("30℃", X_OFFSET + X_LENGTH * 4 / 5, Y_OFFSET - 5, paint);
		// The last label is pulled back 25 px so its text stays inside the view.
		canvas.drawText("40℃", X_OFFSET + X_LENGTH - 25, Y_OFFSET - 5, paint);
		
		canvas.drawText(CaijiaoTags.getTimeMsStr(maxShowTime), X_MARGIN, height - 1, paint);

		String[] timeStamp = {"00:00", "12:00"};
		int nStamp = 0, offset = 0, hours = 0;

		hours = CaijiaoTags.getHourFromMs(maxShowTime);
		offset = CaijiaoTags.getDeltaFromMs(maxShowTime);	

		// Labels alternate between 00:00 and 12:00 every 144 px back from the end, starting offset
		// px from the bottom. From hour 12 onward the nearest label is 12:00, otherwise 00:00.
		// Example with hours 15: 12:00 at height - offset, then 00:00 144 px above it, continuing
		// until Y_OFFSET.
		if(hours >= 12){
			nStamp = 0;
			while(height - offset - nStamp * 12 * 12 >= Y_OFFSET){
				canvas.drawText(timeStamp[(0+nStamp+1)%2], X_MARGIN, height - offset - nStamp * 12 * 12, paint);
				nStamp++;
			}
		}else{
			nStamp = 0;
			while(height - offset - nStamp * 12 * 12 >= Y_OFFSET){
				canvas.drawText(timeStamp[(0+nStamp)%2], X_MARGIN, height - offset - nStamp * 12 * 12, paint);
				nStamp++;
			}
		}			
	}

	private void DrawDataCai(Canvas canvas) {
		
		paint.setColor(Color.GRAY);
		// Two-state scan: 1000 waits for a start marker and 2000 means inside a band. The gray
		// pass opens a band at 100 and closes it at the next 101, ignoring repeats of the opening
		// marker. Example: a 100 at 10 and a 101 at 40 fill rows 10 to 39.
		int m_state = 1000, p_start = 0;

		for(int i = 0; i < Y_LENGTH; i++){
			if(fanState[i][0] >= 100){
				switch(m_state){
				case 1000:
					if(fanState[i][0] == 100){
						p_start = i;
						m_state = 2000;
					}
					break;
				case 2000:
					if(fanState[i][0] == 101){
						canvas.drawRect(new Rect(X_OFFSET, p_start + Y_OFFSET, X_OFFSET + X_LENGTH, i + Y_OFFSET - 1), paint);
						m_state = 1000;
					}
					break;
				}
			}			
		}			
		// A band still open at the end runs to the end of the time axis.
		if(m_state == 2000)
			canvas.drawRect(new Rect(X_OFFSET, p_start + Y_OFFSET, X_OFFSET + X_LENGTH, Y_LENGTH + Y_OFFSET), paint);

		paint.setColor(Color.GREEN);
		m_state = 1000;

		// The green pass is the mirror image: bands open at 101 and close at 100.
		for(int i = 0; i < Y_LENGTH; i++){
			if(fanState[i][0] >= 100){
				switch(m_state){
				case 1000:
					if(fanState[i][0] == 101){
						p_start = i;
						m_state = 2000;
					}
					break;
				case 2000:
					if(fanState[i][0] == 100){
						canvas.drawRect(new Rect(X_OFFSET, p_start + Y_OFFSET, X_OFFSET + X_LENGTH, i + Y_OFFSET - 1), paint);
						m_state = 1000;
					}
					break;	
				}
			}			
		}			
		if(m_state == 2000){
			canvas.drawRect(new Rect(X_OFFSET, p_start + Y_OFFSET, X_OFFSET + X_LENGTH, Y_LENGTH + Y_OFFSET), paint);
		}

		boolean bFirst = true;
		float startX = 0, startY = 0;
		
		paint.setColor(Color.WHITE);

		// Starts at index 1, so sample 0 is never drawn. Samples under 3 are skipped without
		// breaking the line, so a gap is bridged by a straight segment between the neighbouring
		// valid samples.
		for(int i = 1; i < Y_LENGTH; i++){
			if(tempOut[i] >= 3){
				if(bFirst){
					startX = X_OFFSET + tempOut[i];
					startY = Y_OFFSET + i;
					bFirst = false;
				}
				else{
					canvas.drawLine(startX, startY, X_OFFSET + tempOut[i], Y_OFFSET + i, paint);
					startX = X_OFFSET + tempOut[i];
					startY = Y_OFFSET + i;
				}
			}
		}

		bFirst = true;
		
		paint.setColor(Color.RED);

		for(int i = 1; i < Y_LENGTH; i++){
			if(tempIns[i] >= 3){
				if(bFirst){
					startX = X_OFFSET + tempIns[i];
					startY = Y_OFFSET + i;
					bFirst = false;

				}
				else{
					canvas.drawLine(startX, startY, X_OFFSET + tempIns[i], Y_OFFSET + i, paint);
					startX = X_OFFSET + tempIns[i];
					startY = Y_OFFSET + i;
				}
			}
		}		
	}

	private void DrawFlagH(Canvas canvas) {
		
		paint.setColor(Color.WHITE);
		
		// In this mode time runs along X, and temperature rises from the bottom axis line at
		// Y_OFFSET + Y_LENGTH.
		canvas.drawLine(X_OFFSET, Y_OFFSET, X_OFFSET, Y_LENGTH + Y_OFFSET, paint);
		canvas.drawLine(X_OFFSET, Y_LENGTH + Y_OFFSET, X_OFFSET + X_LENGTH, Y_LENGTH + Y_OFFSET, paint);
		
		canvas.drawText("-10℃", X_MARGIN, Y_LENGTH + Y_OFFSET, paint); 
		canvas.drawText("0℃", X_MARGIN, Y_LENGTH * 4 / 5 + Y_OFFSET, paint); 
		canvas.drawText("10℃", X_MARGIN, Y_LENGTH * 3 / 5 + Y_OFFSET, paint); 
		canvas.drawText("20℃", X_MARGIN, Y_LENGTH * 2 / 5 + Y_OFFSET, paint); 
		canvas.drawText("30℃", X_MARGIN, Y_LENGTH * 1 / 5 + Y_OFFSET, paint);
		canvas.drawText("40℃", X_MARGIN, Y_OFFSET, paint);	
		
		canvas.drawText(CaijiaoTags.getTimeMsStr(maxShowTime), X_LENGTH - 75, Y_LENGTH + Y_OFFSET + Z_MARGIN + 15, paint);

		String[] timeStamp = {"00:00", "12:00"};
		int nStamp = 0, offset = 0, hours = 0;

		hours = CaijiaoTags.getHourFromMs(maxShowTime);
		offset = CaijiaoTags.getDeltaFromMs(maxShowTime);			

		if(hours >= 12){
			nStamp = 0;
			while(width - offset - nStamp * 12 * 12 >= X_MARGIN) {
				canvas.drawText(timeStamp[(0+nStamp+1)%2], width - offset - nStamp * 12 * 12, Y_LENGTH + Y_OFFSET + Z_MARGIN, paint);
				nStamp++;
			}
		}else{
			nStamp = 0;
			while(width - offset - nStamp * 12 * 12 >= X_MARGIN) {
				canvas.drawText(timeStamp[(0+nStamp)%2], width - offset - nStamp * 12 * 12, Y_LENGTH + Y_OFFSET + Z_MARGIN, paint);
				nStamp++;
			}
		}	
		
        // The legend sits in the 95 px strip that bModeH reserves below the plot: two rows 30 px
        // apart, split into columns at half the width.
        paint.setColor(Color.GRAY);
        canvas.drawRect(new Rect(X_OFFSET, Y_LENGTH + Y_OFFSET + 60, X_OFFSET + 15, Y_LENGTH + Y_OFFSET + 60 + 15), paint);
        canvas.drawText("风机关闭", X_OFFSET + 30, Y_LENGTH + Y_OFFSET + 60 + 15, paint);

       
        paint.setColor(Color.WHITE);
        canvas.drawRect(new Rect(X_OFFSET + width / 2, Y_LENGTH + Y_OFFSET + 60, X_OFFSET + width / 2 + 15, Y_LENGTH + Y_OFFSET + 60 + 15), paint);
        canvas.drawText("室外温度", X_OFFSET + width / 2 + 30, Y_LENGTH + Y_OFFSET + 60 + 15, paint);

        paint.setColor(Color.GREEN);
        canvas.drawRect(new Rect(X_OFFSET, Y_LENGTH + Y_OFFSET + 90, X_OFFSET + 15, Y_LENGTH + Y_OFFSET + 90 + 15), paint);
        canvas.drawText("风机打开", X_OFFSET + 30, Y_LENGTH + Y_OFFSET + 90 + 15, paint);
        
        paint.setColor(Color.RED);
        canvas.drawRect(new Rect(X_OFFSET + width / 2, Y_LENGTH + Y_OFFSET + 90, X_OFFSET + width / 2 + 15, Y_LENGTH + Y_OFFSET + 90 + 15), paint);
        canvas.drawText("菜窖平均温度", X_OFFSET + width / 2 + 30, Y_LENGTH + Y_OFFSET + 90 + 15, paint);       
	}
	
	private void DrawDataCaiH(Canvas canvas) {
		
		paint.setColor(Color.GRAY);
		int m_state = 1000, p_start = 0;

		// Same band scan as DrawDataCai, except that bands span the plot height at x positions.
		for(int i = 0; i < X_LENGTH; i++){
			if(fanState[i][0] >= 100){
				switch(m_state){
				case 1000:
					if(fanState[i][0] == 100){
						p_start = i;
						m_state = 2000;
					}
					break;
				case 2000:
					if(fanState[i][0] == 101){
						canvas.drawRect(new Rect(p_start + X_OFFSET, Y_OFFSET, i + X_OFFSET - 1, Y_LENGTH + Y_OFFSET), paint);
						m_state = 1000;
					}
					break;
				}
			}			
		}
			
		if(m_state == 2000)
			canvas.drawRect(new Rect(p_start + X_OFFSET, Y_OFFSET, X_LENGTH + X_OFFSET, Y_LENGTH + Y_OFFSET), paint);

		paint.setColor(Color.GREEN);
		m_state = 1000;

		for(int i = 0; i < X_LENGTH; i++){
			if(fanState[i][0] >= 100){
				switch(m_state){
				case 1000:
					if(fanState[i][0] == 101){
						p_start = i;
						m_state = 2000;
					}
					break;
				case 2000:
					if(fanState[i][0] == 100){
						canvas.drawRect(new Rect(p_start + X_OFFSET, Y_OFFSET, i + X_OFFSET - 1, Y_LENGTH + Y_OFFSET), paint);
						m_state = 1000;
					}
					break;	
				}
			}			
		}			
		if(m_state == 2000){
			canvas.drawRect(new Rect(p_start + X_OFFSET, Y_OFFSET, X_LENGTH + X_OFFSET, Y_LENGTH + Y_OFFSET), paint);
		}

		boolean bFirst = true;
		float startX = 0, startY = 0;
		
		paint.setColor(Color.WHITE);

		for(int i = 1; i < X_LENGTH; i++){
			if(tempOut[i] >= 3){
				if(bFirst){
					startX = i + X_OFFSET;
					// The y value is flipped, so a larger offset means higher on screen.
					startY = Y_OFFSET + Y_LENGTH - tempOut[i];
					bFirst = false;
				}
				else{
					canvas.drawLine(startX, startY, i + X_OFFSET, Y_OFFSET + Y_LENGTH - tempOut[i], paint);
					startX = i + X_OFFSET;
					startY = Y_OFFSET + Y_LENGTH - tempOut[i];
				}
			}
		}

		bFirst = true;
		
		paint.setColor(Color.RED);

		for(int i = 1; i < X_LENGTH; i++){
			if(tempIns[i] >= 3){
				if(bFirst){
					startX = i + X_OFFSET;
					startY = Y_OFFSET + Y_LENGTH - tempIns[i];
					bFirst = false;

				}
				else{
					canvas.drawLine(startX, startY, i + X_OFFSET, Y_OFFSET + Y_LENGTH - tempIns[i], paint);
					startX = i + X_OFFSET;
					startY = Y_OFFSET + Y_LENGTH - tempIns[i];
				}
			}
		}		
	}
       
	/**
	 * Flips the orientation and recomputes the plot sizes the same way onSizeChanged does. The
	 * arrays are reallocated because the time axis changes length, so earlier samples are lost and
	 * must be refilled.
	 */
	public void toogleDisplayMode() {
		bModeH = !bModeH;

		if(bModeH){
			X_LENGTH = width - X_MARGIN - X_OFFSET;
			Y_LENGTH = height - Z_MARGIN - (Y_OFFSET + 95);
		}
		else {
			X_LENGTH = width - X_MARGIN - X_OFFSET;
			Y_LENGTH = height - Z_MARGIN - Y_OFFSET;
		}
		
		beginFillData();

		if(listener != null)
			listener.apply(Y_LENGTH);
		
		return;
	}
	
	@Override  
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {  
        width = w;
        height = h;

		// bModeH reserves an extra 95 px of height for the legend. Example at 480x800: X_LENGTH is
		// 435 in both modes, and Y_LENGTH is 595 here and 690 in the other mode.
		if(bModeH){
			X_LENGTH = width - X_MARGIN - X_OFFSET;
			Y_LENGTH = height - Z_MARGIN - (Y_OFFSET + 95);
		}
		else {
			X_LENGTH = width - X_MARGIN - X_OFFSET;
			Y_LENGTH = height - Z_MARGIN - Y_OFFSET;
		}
		
		// bDataFilled is not reset here. After a resize, an already-filled view draws the fresh
		// zeroed arrays, showing empty axes instead of the loading text until it is refilled.
		beginFillData();
		
		if(listener != null){
			listener.apply(Y_LENGTH);
			super.onSizeChanged( w, h, oldw, oldh);
		}      
    }  
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	private int beginFillData(){
		int size = 0;
		int n = bModeH ? X_LENGTH : Y_LENGTH; // time runs along X in bModeH, else along Y

		// A zero or negative length keeps the old arrays and returns 0.
		if(n <= 0){
			size = 0;
		}
		else
		{
			tempOut = new int[n];
			tempIns = new int[n];
			fanState = new int[n][2];

			size = n;
		}

		return size;
	}

	public int clearFillData(){

		int size = 0;

		// Returns 0 when the arrays were never allocated. Otherwise it relies on tempIns and
		// fanState having the same length as tempOut, which beginFillData ensures.
		if(tempOut != null){
			for(int i = 0; i < tempOut.length; i++){
				tempOut[i] = 0;
				tempIns[i] = 0;
				fanState[i][0] = 0;
				fanState[i][1] = 0;
			}

			size = tempOut.length;
		}
			
		return size;
	}

	public void updateFillData(){

		// Only sets the flag and schedules a redraw; the arrays must already hold the data.
		bDataFilled = true;
		
		this.invalidate();
	}
	
	public void setListener(Function listener) {
		this.listener = listener;
	}

	public void onDestroyView() {
		Log.i(Tag, "Stop looping the child thread's message queue");
	}
}

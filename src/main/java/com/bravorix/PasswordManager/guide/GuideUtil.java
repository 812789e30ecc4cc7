/*
 * Builds and shows one full-screen guide overlay per initGuide call. The step's button point is
 * scaled to the screen, the background is drawn at 80% alpha, a 100-pixel square at the point is
 * cleared and the button image is drawn into it, and the description text is set. The overlay is
 * added to the window only after Translate_Time milliseconds through a main-looper handler; a
 * click anywhere removes it and calls the step's listener. The one shared instance keeps the last
 * view and window manager, so a new initGuide should come only after the previous overlay is
 * removed.
 */
package com.bravorix.PasswordManager.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravorix.PasswordManager.R;

public class GuideUtil {

	private static GuideUtil instance = null;

	private final int _GUIDE_BUTTON_SIZE = 100;
	public int Translate_Time = 1000;

	// 引导页布局起始宽高
	public int Guide_Init_Width = 720;
	public int Guide_Init_Height = 1080;

	private Context context;
	private View view;
	private WindowManager windowManager;

	private View.OnClickListener onNext = null;

	private GuideUtil() {

	}

	public static GuideUtil getInstance() {
		synchronized (GuideUtil.class) {
			if (instance == null)
				instance = new GuideUtil();
		}
		return instance;
	}

	public void initGuide(Activity context, int drawableBgId,
			int drawableButtonId, Point point, GuideAlign guideAlign,
			String describe, GuideListener onNext) {
		this.context = context;
		windowManager = context.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);

		// The point is given in Guide_Init_Width by Guide_Init_Height units and scaled with
		// integer division; for TopLeft on a 1440x2160 screen, (100,200) becomes (200,400).
		switch (guideAlign) {
		case TopLeft:
			point.x = point.x * displaySize.x / Guide_Init_Width;
			point.y = point.y * displaySize.y / Guide_Init_Height;
			break;
		// For right alignment only the gap between the button and the right edge is scaled, and
		// the button keeps 100 pixels. With x=600 on a 1440-wide screen, the gap (720-600-100)=20
		// becomes 40, so x=1440-40-100=1300.
		case TopRight:
			point.x = displaySize.x - (Guide_Init_Width - point.x- _GUIDE_BUTTON_SIZE) * displaySize.x / Guide_Init_Width
					- _GUIDE_BUTTON_SIZE;
			point.y = point.y * displaySize.y / Guide_Init_Height;
			break;
		case BottomLeft:
			point.x = point.x * displaySize.x / Guide_Init_Width;
			point.y = displaySize.y - (Guide_Init_Height - point.y- _GUIDE_BUTTON_SIZE) * displaySize.y / Guide_Init_Height
					- _GUIDE_BUTTON_SIZE;
			break;
		case BottomRight:
			point.x = displaySize.x - (Guide_Init_Width - point.x- _GUIDE_BUTTON_SIZE) * displaySize.x / Guide_Init_Width
					- _GUIDE_BUTTON_SIZE;
			point.y = displaySize.y - (Guide_Init_Height - point.y- _GUIDE_BUTTON_SIZE) * displaySize.y / Guide_Init_Height
					- _GUIDE_BUTTON_SIZE;
			break;
		}
		// 计算按钮右下坐标
		Point rightBottom= new Point(point.x + _GUIDE_BUTTON_SIZE,point.y + _GUIDE_BUTTON_SIZE);
		

		// 创建视图布局
		view = LayoutInflater.from(context).inflate(R.layout.guide, null);
		view.setLayoutParams(new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT));

		// 获取引导页
		ImageView imageView = (ImageView) view.findViewById(R.id.guideImageView);

		// This first decode is used only for its bitmap config; the background is decoded again
		// when it is drawn, stretched to the full display size.
		Bitmap _bg = BitmapFactory.decodeResource(context.getResources(),drawableBgId);
		Bitmap bgBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y,_bg.getConfig());
		Canvas canvas = new Canvas(bgBitmap);
		Paint paint=new Paint();
		// 80*255/100 gives alpha 204, so the background is drawn about 80% opaque.
		paint.setAlpha(80 * 255 / 100);
		canvas.drawBitmap(
				BitmapFactory.decodeResource(context.getResources(),drawableBgId), null,
				new Rect(0, 0, displaySize.x, displaySize.y), paint);
		
		
		// Clears the button square so it shows through the dimmed background. Pixels outside the
		// bitmap are skipped because setPixel throws for coordinates out of range, which happens
		// when the scaled point lies near or past an edge.
		for(int x=point.x;x<rightBottom.x;x++){
			for(int y=point.y;y<rightBottom.y;y++){
				if(x<0||y<0||x>=bgBitmap.getWidth()||y>=bgBitmap.getHeight())continue;
				bgBitmap.setPixel(x, y, Color.TRANSPARENT);
			}
		}
		// The button image is drawn at alpha 210 into the same square, on top of the cleared
		// pixels.
		paint.setAlpha(210);
		canvas.drawBitmap(
				BitmapFactory.decodeResource(context.getResources(),drawableButtonId), null,
				new Rect(point.x, point.y, rightBottom.x,rightBottom.y), paint);
		
		imageView.setImageBitmap(bgBitmap);
		// 文本显示
		TextView guideTextView = (TextView) view.findViewById(R.id.guideTextView);
		guideTextView.setText(describe);

		// Message 1 is the only case the handler acts on; the view is added when it arrives, not
		// here.
		handler.sendEmptyMessageDelayed(1, Translate_Time);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Removes whatever the view field holds at click time, which is the overlay from
				// the latest initGuide.
				windowManager.removeView(view);
				if (onNext != null)
					onNext.guideCallback();
			}
		});

	}

	/**
	 * Bound to the main looper so addView runs on the UI thread even though it is delayed.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// 显示引导页
				WindowManager.LayoutParams parms = new WindowManager.LayoutParams();
				parms.type = WindowManager.LayoutParams.TYPE_APPLICATION;
				parms.format = PixelFormat.RGBA_8888;
				parms.gravity = Gravity.TOP | Gravity.LEFT;
				parms.width = ScreenUtils.getScreenWidth(context);
				parms.height = ScreenUtils.getScreenHeight(context);
				parms.windowAnimations = R.style.view_anim;
				windowManager.addView(view, parms);
			}
				break;
			}
		}
	};

}

/*
 * Holds one guide step: background and button drawable ids, the button's position and corner in
 * the reference layout GuideUtil scales from, and its text; initGuide rewrites the Point in place.
 */
package com.bravorix.PasswordManager.guide;

import android.graphics.Point;

public class GuideItem {

	public int Guide_Bg_Resource_Id;
	
	public Point Guide_Point;
	
	public GuideAlign Guide_Align;
	
	public int Guide_Button_Resource_Id;
	
	public String Guide_Describe;
	
	public GuideItem(int bg_Resource_Id,int button_Resource_Id,Point point,GuideAlign guideAlign,String describe){
		this.Guide_Bg_Resource_Id=bg_Resource_Id;
		this.Guide_Button_Resource_Id=button_Resource_Id;
		this.Guide_Point=point;
		this.Guide_Align=guideAlign;
		this.Guide_Describe=describe;
	}
	
}

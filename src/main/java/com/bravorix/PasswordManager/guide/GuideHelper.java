/*
 * Shows a list of guide steps one after another. startGuide shows the GuideList item at
 * currentStep through the shared GuideUtil and passes this object as the step's listener. Each
 * dismissal then calls guideCallback, which shows the next item until the list runs out and the
 * outer listener is told.
 */
package com.bravorix.PasswordManager.guide;

import android.app.Activity;

import java.util.ArrayList;

public class GuideHelper implements GuideListener {

	private Activity context;
	private GuideListener guideListener;
	public int Translate_Time=1000;
	public ArrayList<GuideItem> GuideList=new ArrayList<GuideItem>();
	public GuideHelper(Activity context, GuideListener guideListener) {
		this.context = context;
		this.guideListener = guideListener;
	}
	
	private GuideUtil guideUtil = null;
	private int currentStep=0;
	public void startGuide(){
		guideUtil = GuideUtil.getInstance();
		// Copied into the shared singleton on every step, because GuideUtil waits its own
		// Translate_Time before adding the overlay.
		guideUtil.Translate_Time=this.Translate_Time;
		if(currentStep < GuideList.size())
		{
			GuideItem item = GuideList.get(currentStep);
    		guideUtil.initGuide(context, item.Guide_Bg_Resource_Id, item.Guide_Button_Resource_Id, item.Guide_Point, item.Guide_Align, item.Guide_Describe, this);
    		currentStep++;
		}
		else if(guideListener!=null) 
			guideListener.guideCallback();
	}
	@Override
	public void guideCallback() {
		startGuide();
	}
}

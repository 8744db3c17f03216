/*
 * Builds one widget layout whose root opens MainActivity and whose five buttons each start
 * MainService with a different boolean extra. It then asks the service to fill in the track
 * details and applies the same views to every widget id passed in. Any failure leaves the widgets
 * unchanged, because the whole update is wrapped in a single catch.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class MainWidget extends AppWidgetProvider{

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {
			final int N = appWidgetIds.length;
			Intent openAppIntent = new Intent(context, MainActivity.class);
			// The flags are separate bits, so adding them gives the same value as OR-ing them.
			openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT + Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			openAppIntent.setAction(Intent.ACTION_MAIN);
			openAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			openAppIntent.putExtra("intent", "startfromwidget");
			PendingIntent openAppPI = PendingIntent.getActivity(context, 100, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Intent widPrev = new Intent(context, MainService.class);
	        widPrev.putExtra("widprev", true);
	        // Codes 100 to 105 are all different. These service intents differ only in their
	        // extras, which PendingIntent matching ignores, so sharing one code would let
	        // FLAG_UPDATE_CURRENT overwrite the extras of the others.
	        PendingIntent widPrevPI = PendingIntent.getService(context, 101, widPrev, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Intent widPause = new Intent(context, MainService.class);
	        widPause.putExtra("widpause", true);
	        PendingIntent widPausePI = PendingIntent.getService(context, 102, widPause, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Intent widNext = new Intent(context, MainService.class);
	        widNext.putExtra("widnext", true);
	        PendingIntent widNextPI = PendingIntent.getService(context, 103, widNext, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Intent widShuffle = new Intent(context, MainService.class);
	        widShuffle.putExtra("widshuffle", true);
	        PendingIntent widShufflePI = PendingIntent.getService(context, 104, widShuffle, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Intent widRepeat = new Intent(context, MainService.class);
	        widRepeat.putExtra("widrepeat", true);
	        PendingIntent widRepeatPI = PendingIntent.getService(context, 105, widRepeat, PendingIntent.FLAG_UPDATE_CURRENT);
	        
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget1layout);
			views.setOnClickPendingIntent(R.id.widget1root, openAppPI);
			views.setOnClickPendingIntent(R.id.widprev, widPrevPI);
			views.setOnClickPendingIntent(R.id.widpause, widPausePI);
			views.setOnClickPendingIntent(R.id.widnext, widNextPI);
			views.setOnClickPendingIntent(R.id.widshuffle, widShufflePI);
			views.setOnClickPendingIntent(R.id.widrepeat, widRepeatPI);
			
			// These views only set click targets; the service is asked to push the track details
			// itself. A refused start still leaves the widgets their views.
			Intent widgetIntent = new Intent(context, MainService.class);
	        widgetIntent.putExtra("widgetfilldetails", true);
			try { context.startService(widgetIntent); } catch (Exception e) { }
			
			for (int i=0; i<N; i++) {
				// One RemoteViews object serves every id, so all instances get the same click
				// targets.
				appWidgetManager.updateAppWidget(appWidgetIds[i], views);
			}
		} catch (Exception e) {	}
	}	
	
}

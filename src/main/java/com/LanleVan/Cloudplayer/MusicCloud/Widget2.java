/*
 * Home-screen widget provider that, on each update, builds one RemoteViews whose root opens
 * MainActivity and whose five buttons send flagged intents to MainService. It also asks the
 * service to fill in widget details, then pushes the same views to every widget id.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class Widget2 extends AppWidgetProvider
{

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds)
    {

        // Any failure while building the views skips the update for all widget ids.
        try
        {
            // The "intent" extra marks this launch as coming from the widget.
            Intent openAppIntent = new Intent(context,MainActivity.class);
            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            openAppIntent.setAction(Intent.ACTION_MAIN);
            openAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            openAppIntent.putExtra("intent", "startfromwidget");
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent
            // instead of keeping the old ones.
            PendingIntent openAppPI = PendingIntent.getActivity(context, 100,openAppIntent,PendingIntent.FLAG_UPDATE_CURRENT);


            // Each control intent targets MainService with a single boolean extra naming the
            // action; the distinct request codes 101 to 105 keep the five PendingIntents apart,
            // since intents differing only in extras would otherwise match and share one.
            Intent intent_prev = new Intent(context, MainService.class);
            intent_prev.putExtra("widprev",true);
            PendingIntent pending_intent_prev = PendingIntent.getService(context, 101, intent_prev,PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intent_play = new Intent(context, MainService.class);
            intent_play.putExtra("widpause",true);
            PendingIntent pending_intent_play = PendingIntent.getService(context, 102, intent_play,PendingIntent.FLAG_UPDATE_CURRENT);


            Intent intent_next = new Intent(context, MainService.class);
            intent_next.putExtra("widnext",true);
            PendingIntent pending_intent_next = PendingIntent.getService(context, 103, intent_next,PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intent_shuf = new Intent(context, MainService.class);
            intent_shuf.putExtra("widshuffle",true);
            PendingIntent pending_intent_shuf = PendingIntent.getService(context, 104, intent_shuf,PendingIntent.FLAG_UPDATE_CURRENT);


            Intent intent_rep = new Intent(context, MainService.class);
            intent_rep.putExtra("widrepeat",true);
            PendingIntent pending_intent_rep = PendingIntent.getService(context, 105, intent_rep,PendingIntent.FLAG_UPDATE_CURRENT);

            //Update the widget

            RemoteViews view;
             view = new RemoteViews(context.getPackageName(), R.layout.widget2layout);

// Attach click handlers to the widget controls

            view.setOnClickPendingIntent(R.id.widget2root, openAppPI);
            view.setOnClickPendingIntent(R.id.wid2prev, pending_intent_prev);
            view.setOnClickPendingIntent(R.id.wid2pause, pending_intent_play);
            view.setOnClickPendingIntent(R.id.wid2next, pending_intent_next);
            view.setOnClickPendingIntent(R.id.wid2shuffle, pending_intent_shuf);
            view.setOnClickPendingIntent(R.id.wid2repeat, pending_intent_rep);

            // Starts the service with the widgetfilldetails2 extra on every update. A refused
            // start still leaves the widgets their views.
            Intent svc = new Intent(context, MainService.class);
            svc.putExtra("widgetfilldetails2",true);
            try { context.startService(svc); } catch (Exception e) { }


            // Every widget id gets the identical views, so all placed copies show the same
            // controls.
            for (int i = 0; i<appWidgetIds.length; i++)
            {
                appWidgetManager.updateAppWidget(appWidgetIds[i], view);
            }

        }
        catch(Exception e)
        {

        }


    }

}

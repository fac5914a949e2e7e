/*
 * Opens the player activity for a single history entry. It builds a one-item playlist and a
 * request through reflected constructors, tagging the request with a random id. The request goes
 * into a static slot on PendingRequests, and the activity is started with the matching id as an
 * extra.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.Intent;

import com.raldetor.fix.Reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

final class OriginalHistoryPlayer{
    static void start(Activity activity,WatchShelfData.Item item,String historyId)throws Exception{
        // Only items of kind 0 are accepted.
        if(item.kind!=0)throw new IllegalArgumentException();
        Class<?> holderClass=Class.forName("unnamed.PendingRequests"),requestClass=Class.forName("unnamed.MapEntry"),playerClass=Class.forName("unnamed.PlayerRequest");
        ArrayList<Object> empty=new ArrayList<>();
        Constructor<?> playlistConstructor=playerClass.getConstructor(ArrayList.class,ArrayList.class,int.class,boolean[].class,ArrayList.class,ArrayList.class,boolean.class,ArrayList.class,ArrayList.class,ArrayList.class,ArrayList.class,String.class,String.class);
        Object playlist=playlistConstructor.newInstance(new ArrayList<>(Collections.singletonList(historyId)),new ArrayList<>(Collections.singletonList(item.title)),Integer.valueOf(0),new boolean[]{false},empty,empty,Boolean.TRUE,empty,new ArrayList<>(Collections.singletonList("")),empty,empty,"","");
        String id=UUID.randomUUID().toString();
        Object request=requestClass.getConstructor(Object.class,Object.class).newInstance(id,playlist);
        // The player activity picks the pending request up from a static slot guarded by a lock.
        Object lock=Reflect.field(holderClass,"INSTANCE").get(null);Field current=Reflect.field(holderClass,"pending");
        // The check and the set share one lock, so a second start fails while a request is still
        // pending.
        synchronized(lock){if(current.get(null)!=null)throw new IllegalStateException();current.set(null,request);}
        // On launch failure the slot is cleared only if it still holds this exact request.
        try{activity.startActivity(new Intent().setClassName(activity,"com.syrotec.app.Player4KActivity").putExtra("syrotec.player.request",id).putExtra("index",0));}catch(RuntimeException e){synchronized(lock){if(current.get(null)==request)current.set(null,null);}throw e;}
    }
}

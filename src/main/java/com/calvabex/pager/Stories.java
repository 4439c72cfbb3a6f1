/*
 * Supplies two StoryWorker adapters whose sizes follow the current content list of StoryView or,
 * for push stories, StoryViewForPush, read again on each call. Neither adapter supplies items,
 * because getItem returns null for any index.
 */
package com.calvabex.pager;

import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewForPush;

public class Stories {
  
	public static final StoryWorker.StoryWorkerAdapter storyWorkerUrlsAdapter = new StoryWorker.StoryWorkerAdapter() {
        @Override 
        public Object getItem(int num) { 
                return null;
        }
       
        @Override
        public int getSize() {
                // A missing list counts as zero, so the worker sees no stories.
                return (StoryView.getContentList() == null) ? 0 : StoryView.getContentList().size();
        }
     };
     
  	public static final StoryWorker.StoryWorkerAdapter pushStoryWorkerAdapter = new StoryWorker.StoryWorkerAdapter() {
     @Override 
     public Object getItem(int num) { 
             return null;
     }
    
     @Override
     public int getSize() {
             return (StoryViewForPush.getContentList() == null) ? 0 : StoryViewForPush.getContentList().size();
     }
  };
  
}

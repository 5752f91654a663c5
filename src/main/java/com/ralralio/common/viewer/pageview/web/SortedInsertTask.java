/*
 * Action-mode task that adds the selected range, held in the owner's baseUrl, to the chapter's
 * highlight list. It keeps the list sorted by start and merges overlapping ranges, then notifies
 * the set's listener and redraws. A missing, empty or unparsable range changes nothing, and the
 * action mode is finished in every case.
 */
package com.ralralio.common.viewer.pageview.web;

import com.ralralio.common.document.epub.HighlightRange;
import com.ralralio.common.document.epub.HighlightSet;

final class SortedInsertTask implements Runnable {
    final SelectionActionCallback controller;
    final android.support.v7.view.ActionMode actionMode;
    
    @Override
    public final void run() {
        // Merge the selected range into the sorted list of highlight ranges

        if (controller.owner.baseUrl != null && !controller.owner.baseUrl.isEmpty())
        {
            HighlightSet relevantSet = controller.owner.segment.state;
            String nextNodePath = controller.owner.baseUrl;
            
            HighlightRange match = relevantSet.parseRange(nextNodePath);
            if (match == null)
            {
                actionMode.finish();
                return;
            }
            
            // If no existing range starts at or after the new one, the insert position stays at
            // the end of the list.
            int insertIndex = relevantSet.highlights.size();

            // Finds the first entry whose start is at or after the new start; each entry is parsed
            // again from its stored string.
            for (int i = 0; i < relevantSet.highlights.size(); ++i)
            {
                HighlightRange rng = relevantSet.parseRange(relevantSet.highlights.get(i));
                int comparison = HighlightSet.compareInts(match.startPoints, rng.startPoints);
                if (comparison <= 0)
                {
                    insertIndex = i;
                    break;
                }
            }

            // Checks the entry just before the insert position. If the new range starts inside it
            // and reaches past its end, the two are joined and that entry is removed, moving the
            // insert position back one. If the new range lies wholly inside it, nothing new is
            // inserted.
            if (insertIndex > 0)
            {
                String nextEntry = relevantSet.highlights.get(insertIndex - 1);
                HighlightRange rng = relevantSet.parseRange(nextEntry);
                int comparison = HighlightSet.compareInts(match.startPoints, rng.endPoints);
                if (comparison < 0)
                {
                    comparison = HighlightSet.compareInts(match.endPoints, rng.endPoints);
                    if (comparison > 0)
                    {
                        nextNodePath = HighlightSet.joinRanges(nextEntry, nextNodePath);
                        relevantSet.highlights.remove(--insertIndex);
                    }
                    else
                    {
                        nextNodePath = null;
                    }
                }
            }

            // Absorbs the following entries that start before the new range ends. Entries that end
            // inside it are removed. The first one that reaches past its end is replaced by the
            // joined range. For example, with [1-3], [6-8], [10-12] and a new 2-7: 2-7 joins
            // [1-3], then [6-8], leaving [1-8], [10-12].
            while (insertIndex < relevantSet.highlights.size())
            {
                String nextEntry = relevantSet.highlights.get(insertIndex);
                HighlightRange rng = relevantSet.parseRange(nextEntry);
                int comparison = HighlightSet.compareInts(rng.startPoints, match.endPoints);
                if (comparison >= 0)
                {
                    break;
                }

                comparison = HighlightSet.compareInts(rng.endPoints, match.endPoints);
                if (comparison > 0)
                {
                    relevantSet.highlights.set(insertIndex, HighlightSet.joinRanges(nextNodePath, nextEntry));
                    nextNodePath = null;
                    break;
                }
                //if the selection is bigger than existing one, remove it
                relevantSet.highlights.remove(insertIndex);
                //then there may be another one lower in insert index, so no need to increment
            }

            // Null here means the range was already merged into an existing entry or was contained
            // in one.
            if (nextNodePath != null)
            {
                relevantSet.highlights.add(insertIndex, nextNodePath);
            }
            
            // The listener gets a copy of the list as an array, not the list itself.
            if (relevantSet.listener != null) {
                String[] listData = new String[relevantSet.highlights.size()];
                relevantSet.highlights.toArray(listData);
                relevantSet.listener.onHighlightsChanged(listData);
            }
            
            controller.owner.applyHighlights();
        }

        actionMode.finish();
    }
    
    SortedInsertTask(SelectionActionCallback source, android.support.v7.view.ActionMode matchingMode) {
        controller = source;
        actionMode = matchingMode;
    }
}

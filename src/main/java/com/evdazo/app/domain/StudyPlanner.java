/*
 * Merges due, remediation and new items into one deduplicated list of at most limit items.
 */
package com.evdazo.app.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StudyPlanner {
    public List<ContentItem> buildPlan(
            List<ContentItem> due,
            List<ContentItem> remediation,
            List<ContentItem> newItems,
            int limit) {
        // LinkedHashMap keeps first-insertion order, so due items come first, then remediation,
        // then new items; an id seen again keeps its earlier position.
        Map<String, ContentItem> result = new LinkedHashMap<>();
        addAll(result, due);
        addAll(result, remediation);
        addAll(result, newItems);

        List<ContentItem> plan = new ArrayList<>();
        for (ContentItem item : result.values()) {
            // A limit of zero or less yields an empty plan. With 6 due, 3 remediation and 5 new
            // items, all ids distinct, a limit of 10 takes all 9 from the first two lists plus 1
            // new item.
            if (plan.size() >= limit) {
                break;
            }
            plan.add(item);
        }
        return plan;
    }

    private void addAll(Map<String, ContentItem> result, List<ContentItem> items) {
        for (ContentItem item : items) {
            result.putIfAbsent(item.getId(), item);
        }
    }
}

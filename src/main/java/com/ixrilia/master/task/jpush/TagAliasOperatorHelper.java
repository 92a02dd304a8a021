/*
 * Forwards "setalias" or "deletealias" to JPushInterface with a sequence number that grows by one
 * on each call; any other action only advances the number.
 */
package com.ixrilia.master.task.jpush;

import android.content.Context;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/** Sets or deletes the push alias of this device. */
public class TagAliasOperatorHelper {
    private static int sequence;

    public static void onTagAliasAction(Context context, String alias, Set<String> tags, String action) {
        sequence++;
        if ("setalias".equals(action)) {
            JPushInterface.setAlias(context, sequence, alias);
        } else if ("deletealias".equals(action)) {
            JPushInterface.deleteAlias(context, sequence);
        }
    }
}

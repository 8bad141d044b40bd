/*
 * Keeps one shared helper that records each alias or tag action under its sequence number and
 * starts the matching JPush call. When the push receiver passes the result back, the helper
 * removes that entry and logs any non-zero error code. Both sides lock the same instance, so the
 * sparse array is never changed by two threads at once.
 */
package com.velvefen.manager.utils.jpush;

import android.content.Context;
import android.util.SparseArray;

import com.velvefen.manager.utils.AliLogSaveUtil;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

/**
 * 别名/标签操作: sends each action to JPush under a sequence number and takes its result back
 * from the app's push receiver.
 */
public class TagAliasOperatorHelper {
    public static final int ACTION_SET = 2;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_CLEAN = 4;
    public static final int ACTION_GET = 5;

    private static TagAliasOperatorHelper instance;

    /** Actions sent and not yet answered, by sequence */
    private final SparseArray<TagAliasBean> pending = new SparseArray<>();

    /**
     * Created lazily under the class lock, so two threads cannot build two instances.
     */
    public static synchronized TagAliasOperatorHelper getInstance() {
        if (instance == null) {
            instance = new TagAliasOperatorHelper();
        }
        return instance;
    }

    public static class TagAliasBean {
        public int action;
        public String alias;
        public boolean isAliasAction;

        public void setAlias(String alias) {
            this.alias = alias;
        }
    }

    public synchronized void handleAction(Context context, int sequence, TagAliasBean bean) {
        // Stored before the call, so a result that comes back quickly finds its entry. Reusing a
        // sequence replaces the earlier entry.
        pending.put(sequence, bean);
        if (bean.isAliasAction) {
            switch (bean.action) {
                case ACTION_SET:
                    JPushInterface.setAlias(context, sequence, bean.alias);
                    break;
                case ACTION_DELETE:
                    JPushInterface.deleteAlias(context, sequence);
                    break;
                case ACTION_GET:
                    JPushInterface.getAlias(context, sequence);
                    break;
            }
        } else if (bean.action == ACTION_CLEAN) {
            JPushInterface.cleanTags(context, sequence);
        }
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
        onResult("alias", message);
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {
        onResult("tags", message);
    }

    private synchronized void onResult(String what, JPushMessage message) {
        // An unknown sequence gives null, and the log then shows ? for the action.
        TagAliasBean bean = pending.get(message.getSequence());
        pending.remove(message.getSequence());
        if (message.getErrorCode() != 0) {
            AliLogSaveUtil.saveLog("JPush " + what + " action " + (bean == null ? "?" : bean.action)
                    + " failed, errorCode:" + message.getErrorCode());
        }
    }
}

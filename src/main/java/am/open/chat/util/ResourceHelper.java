package am.open.chat.util;

import am.open.action.task.ResourceTask;
import im.action.ImAction;

import android.content.Context;

/**
 * Finds the host app's resources by name, since the SDK has no R of its own, and, as the done
 * listener of a ResourceTask, writes the fetched emoticon pack into the gif directory.
 */
public final class ResourceHelper implements ImAction.OnDoneEndListener {
    private ResourceTask task;
    private Context context;

    public ResourceHelper(ResourceTask task, Context context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public void onActionDoneEnd() {
        // Runs when the task is done; the task's data holds the pack to write.
        EmoticonLoader.writeGifFiles(task, context);
    }

    /**
     * For type "styleable" the name is an attribute's field, such as IMChatView_displayUserName,
     * and the result is its index in the styleable array; for other types it is the resource id,
     * or 0 when there is none.
     */
    public static int getResourceId(Context context, String type, String name) {
        if ("styleable".equals(type)) {
            Object index = getField(context, type, name);
            // A missing R class or field gives 0, as getIdentifier does for a missing resource.
            return index == null ? 0 : ((Integer) index).intValue();
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Styleable arrays exist only as fields of R, so they are read by reflection.
     */
    public static int[] getStyleableIds(Context context, String type, String name) {
        // null when the class or field is not found.
        return (int[]) getField(context, type, name);
    }

    private static Object getField(Context context, String type, String name) {
        try {
            // The fields are static, so get takes null; R is looked up under the context's package
            // name.
            return Class.forName(context.getPackageName() + ".R$" + type).getField(name).get(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

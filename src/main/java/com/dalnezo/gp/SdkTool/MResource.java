package com.dalnezo.gp.SdkTool;

import android.content.Context;

/**
 * Looks resources up by name, because the library's resources are merged into the host app and
 * end up under the host's package rather than a fixed R class.
 */
public class MResource {
    /**
     * Returns the id of the resource of this type ("layout", "id", "style", "string", ...) and
     * name in the context's package, or 0 when there is none.
     */
    public static int getIdByName(Context context, String type, String name) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            LogTools.w("未找到资源：" + type + "/" + name);
        }
        return id;
    }
}

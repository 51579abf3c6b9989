/*
 * Maps channel method names and intent actions to the functions that ChannelRouter invokes. Each
 * method name comes from ChannelNames and points to an ImageHandler function with the handler
 * signature.
 */
package app.flutter

import android.app.Activity
import android.content.Context
import android.content.Intent
import gallery.ImageHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object HandlerRegistry {

    val methodHandlers: Map<String, (Context, Activity, MethodCall, MethodChannel.Result) -> Unit> = mapOf(
        ChannelNames.CopyImageFile.methodName to ImageHandler::copyImageFile,
        ChannelNames.GetNativeMetadata.methodName to ImageHandler::getNativeMetadata,
        ChannelNames.GetAlbumList.methodName to ImageHandler::getAlbumList,
        ChannelNames.GetThumbnailList.methodName to ImageHandler::getThumbnailList,
        ChannelNames.GetThumbnail.methodName to ImageHandler::getThumbnail,
    )

    /**
     * This map is empty, so ChannelRouter.dispatchIntent finds no handler for any action.
     */
    val actionHandlers: Map<String, (Context, Intent) -> Unit> = mapOf()
}

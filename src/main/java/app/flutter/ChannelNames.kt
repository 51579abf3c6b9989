package app.flutter

/**
 * Method names of the channel that ChannelRouter registers; methodName equals MethodCall.method.
 */
enum class ChannelNames(val methodName: String) {
    CopyImageFile("copyImageFile"),
    GetNativeMetadata("getNativeMetadata"),
    GetAlbumList("getAlbumList"),
    GetThumbnailList("getThumbnailList"),
    GetThumbnail("getThumbnail"),
}

package gallery

/**
 * Bucket ID 0 is reserved for the all-images entry in getAlbumList.
 */
data class Album(
  /** Buckets ID */
  val bucketId: Int,
  /** Content Uri */
  var identifier: String?,
  /** Album name */
  val bucketName: String?,
  /** Number of images in the album */
  var childNum: Int,
  /** Thumbnail path */
  var thumbnailPath: String?
)

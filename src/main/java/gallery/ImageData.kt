package gallery

/**
 * Serialized in getThumbnailList, where date and thumbnailPath are always null.
 */
data class ImageData(
  /** Media store identifier */
  val identifier: String,
  /** Display name */
  val displayName: String,
  /** Path */
  var path: String,
  /** Date taken */
  val date: Int?,
  /** Thumbnail path */
  var thumbnailPath: String?,
)

/*
 * A downloadable image: the UUID naming its archive entry, its source URL and its tag.
 */
package dorrorel.src.data;

import java.util.UUID;

public record TaggedImage(UUID fileId, String url, String tag) {}

/**
 * The renderer ImageRenderer builds on; every caller reaches ImageRenderer directly, so nothing
 * more is held here.
 */
abstract class BaseRenderer {
}

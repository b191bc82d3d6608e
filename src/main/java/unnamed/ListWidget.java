package unnamed;

/**
 * Kind 7: the plain selectable list, with the same '^' rows and keys as ImageWidget.
 */
public final class ListWidget extends ImageWidget {
}

package unnamed;

/**
 * Kind 7: the plain selectable list, with the same '^' rows and keys as ImageWidget
 * (a row of one field is its own id and label).
 */
public final class ListWidget extends ImageWidget {
}

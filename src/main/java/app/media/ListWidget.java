package app.media;

/**
 * Kind 7: a plain selectable list of '^' rows; it reads and chooses rows as ImageWidget does
 * (a row of one field is its own id and label).
 */
public final class ListWidget extends ImageWidget {
}

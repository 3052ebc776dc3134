package net.norsano.android.launchx.free.db;

/**
 * Class which provides the means to indicate a spot
 * on the page which is not occupied... i.e. a BLANK ITEM.
 */
public class LXBlankItem extends LXItem {
	
	/**
	 * Constructs a new LXBlankItem referenced to be a space not taken up
	 * by an item on the page.
	 * @param itemId The ID of the blank item.
	 * @param itemType The type of item the blank item should be defined as.
	 */
	public LXBlankItem(long itemId, int itemType) {
		// Carries only an ID and a type, and both other LXItem arguments are left null.
		super(itemId, itemType, null, null);
	}
}

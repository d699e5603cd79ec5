package objects;

/**
 * One row of the campaign menu: a fixed menu id (1 apply, 2 info, 3 terms, 4 share, 5 invite) and
 * the text shown for it.
 */
public class CampaignMenuChoice {
	private int menu_id;
	private String name;

	public CampaignMenuChoice(int menu_id, String name) {
		this.menu_id = menu_id;
		this.name = name;
	}

	public int getMenu_id() {
		return menu_id;
	}

	public String getName() {
		return name;
	}
}

/*
 * Plain data holder for one row of the book table, filled field by field through its setters.
 * BookDaoTest builds rows this way, and BookDao stores them and hands them back.
 */
package net.ralrenex.db.obj;

/**
 * bookテーブルの1行
 */
public class BookObject {
	/**
	 * Has only a setter here. The tests name books by contentId instead, which is what BookDao's
	 * get, delete and update methods take.
	 */
	private int id;
	private int contentId;
	private String partnerContentId;
	private int seriesId;
	private String title;
	private String titleKana;
	/**
	 * Position within the series. BookDaoTest expects getsBySeriesId to list a series by this
	 * value, with volume 1 before volume 2.
	 */
	private int index;
	private int direction;
	private int lastPage;
	private int ctime;
	private int utime;
	/**
	 * 0 means unread and 1 means read: in BookDaoTest only the book stored with 0 counts toward
	 * countUnread.
	 */
	private int isReaded;

	public void setId(int id) {
		this.id = id;
	}

	public int getContentId() {
		return contentId;
	}

	public void setContentId(int contentId) {
		this.contentId = contentId;
	}

	public String getPartnerContentId() {
		return partnerContentId;
	}

	public void setPartnerContentId(String partnerContentId) {
		this.partnerContentId = partnerContentId;
	}

	public int getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(int seriesId) {
		this.seriesId = seriesId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleKana() {
		return titleKana;
	}

	public void setTitleKana(String titleKana) {
		this.titleKana = titleKana;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getLastPage() {
		return lastPage;
	}

	public void setLastPage(int lastPage) {
		this.lastPage = lastPage;
	}

	public int getCtime() {
		return ctime;
	}

	public void setCtime(int ctime) {
		this.ctime = ctime;
	}

	public int getUtime() {
		return utime;
	}

	public void setUtime(int utime) {
		this.utime = utime;
	}

	public int getIsReaded() {
		return isReaded;
	}

	public void setIsReaded(int isReaded) {
		this.isReaded = isReaded;
	}
}

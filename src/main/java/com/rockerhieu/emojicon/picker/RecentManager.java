package com.rockerhieu.emojicon.picker;

import com.rockerhieu.emojicon.Emoji;

import java.util.List;

/**
 * The recently used emoji of one picker kind, newest first, and the picker page last shown.
 */
public interface RecentManager {
    void setPage(int page);

    int getPage();

    List<Emoji> getEmojis();

    void addRecent(Emoji emoji);
}

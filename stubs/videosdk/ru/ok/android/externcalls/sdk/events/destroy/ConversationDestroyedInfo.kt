// Stand-in for the video-call SDK (not served by any registry): a conversation released before it ended.
package ru.ok.android.externcalls.sdk.events.destroy

import ru.ok.android.externcalls.sdk.events.end.ConversationEndReason

class ConversationDestroyedInfo(val reason: ConversationEndReason)

package com.pelmebex.talker.main.master.contacts

private fun String.isStartsRussianPhoneCode(): Boolean
{
    return startsWith("+7") || startsWith("7") || startsWith("8");
}

// Finds the query in the string, allowing phone separators between the query characters.
// Returns the matched fragment and the string split around it.
internal fun String.findFormatted(searchQuery: String): Pair<String, List<String>>
{
    var pattern: String;
    // The 7-or-8 pattern is used only when both the query and this string start with a Russian
    // code; otherwise every query character must match literally.
    if (searchQuery.isStartsRussianPhoneCode() && isStartsRussianPhoneCode())
    {
        // the leading country code may be written either as 7 or as 8
        pattern = "[78]([\\-\u2010+\u00a0 .)(])*";
        for (c in searchQuery.substring(1).toCharArray())
            pattern += Regex.escape(c.toString()) + "([\\-\u2010+\u00a0 .)(])*";
    }
    else
    {
        pattern = "";
        for (c in searchQuery.toCharArray())
            pattern += Regex.escape(c.toString()) + "([\\-\u2010+\u00a0 .)(])*";
    }

    // With no match, the whole string and an empty list are returned.
    val result = Regex(pattern).find(this) ?: return Pair(this, emptyList());
    // The match also takes trailing separators. For example, "8 (912) 345" with query "912" gives
    // "912) " and the parts ["8 (", "345"].
    return Pair(result.value, split(result.value, ignoreCase = true, limit = 2));
}

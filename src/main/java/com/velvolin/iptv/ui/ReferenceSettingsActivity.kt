/*
 * Settings in the look of home style 6: a SettingsActivity that SettingsActivity itself sends
 * style 6 to, and which sends any other style back. SettingsActivity.onCreate does all the work:
 * for this class it lists the same actions in GuideSettingsPanel's drawer instead of the tile grid.
 */
package com.velvolin.iptv.ui

/** The home style 6 settings screen (manifest theme TrexGuideSettingsPanel). */
class ReferenceSettingsActivity : SettingsActivity()

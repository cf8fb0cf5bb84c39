/*
 * Sorts region candidates by the display name RegionCatalog.name gives for each code, not by the
 * code itself.
 */
package win.nextbit.anynetgo.ui.screens.settings

import win.nextbit.anynetgo.shared.config.RegionCatalog
import win.nextbit.anynetgo.shared.presentation.RegionCandidate

class RegionCandidateNameOrder : Comparator<RegionCandidate> {

    /**
     * compareValues puts a null name first, and equal names compare as 0.
     */
    override fun compare(a: RegionCandidate, b: RegionCandidate): Int {
        return compareValues(
            RegionCatalog.name(a.code),
            RegionCatalog.name(b.code),
        )
    }
}

/*
 * Holds every saved profile and which one is active. validate checks the rules for the whole set
 * and returns it for chaining.
 */
package ru.braririo.screen

data class GamepadProfiles(
    val profiles: List<GamepadProfile> = listOf(GamepadProfile.DEFAULT),
    val activeId: String = "default",
) {
    /**
     * Throws if activeId matches no profile.
     */
    val active: GamepadProfile get() = profiles.first { it.id == activeId }

    fun validate(): GamepadProfiles {
        require(profiles.isNotEmpty()
            && profiles.size <= GamepadProfile.MAX_PROFILES)
        profiles.forEach(GamepadProfile::validate)
        require(profiles.map(GamepadProfile::id).distinct().size == profiles.size)
        require(profiles.any { it.id == "default" })
        require(profiles.any { it.id == activeId })
        return this
    }
}

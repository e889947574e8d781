package flipboard.create_magazine

/**
 * Intent extra keys of the create-magazine screen, for what it is asked to create and what it
 * hands back.
 */
object CreateMagazineExtras {
    /** The MagazineType key of what to create. */
    const val typeExtra = "create_magazine_type"
    /** Whether to add the new magazine to favourites as well. */
    const val extraFlagKey = "create_magazine_extra_flag"
    /** The remote id of the magazine created. */
    const val remoteIdExtra = "create_magazine_remote_id"
    /** Set when a group magazine was created. */
    const val groupFlagExtra = "create_magazine_group_flag"
}

package flipboard.model

import flipboard.toolbox.events.BufferedSubject

/** Carries a section whose title changed, so carousel titles can be redrawn. */
val sectionTitleBus = BufferedSubject<TocSection>()

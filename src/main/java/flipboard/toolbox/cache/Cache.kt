package flipboard.toolbox.cache

interface Cache: MeteredPage {
}

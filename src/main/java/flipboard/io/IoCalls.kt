package flipboard.io

import okhttp3.Response

/*
 * The spellings this package uses for members of NetworkClient, each reading the member that
 * class declares under another name.
 */

/** The job id the request of [response] was sent with (its "jobid" parameter), or null. */
fun NetworkClient.getJobId(response: Response): String? = response.request().url().queryParameter("jobid")

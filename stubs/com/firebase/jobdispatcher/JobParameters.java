// Stand-in for the job-scheduling host's job parameters (the host is not served here).
package com.firebase.jobdispatcher;

public class JobParameters {
}

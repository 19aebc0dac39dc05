/*
 * Two states a service can be in: started or stopped.
 */
package tracking

enum class ServiceState { STARTED, STOPPED }

/*
 * Names a process; data class equality compares only that name.
 */
package model

data class ProcessDetails(val name: String)

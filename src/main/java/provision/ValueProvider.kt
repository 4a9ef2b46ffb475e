package provision

import dependency.DependencyProvider

/** A provider that can stand where a DependencyProvider is wanted. */
interface ValueProvider : DependencyProvider

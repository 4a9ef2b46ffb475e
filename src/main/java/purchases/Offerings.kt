package purchases

/** The offerings the backend serves to the app. */
class Offerings

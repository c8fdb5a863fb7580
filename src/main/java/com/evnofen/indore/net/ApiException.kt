package com.evnofen.indore.net

/** The backend answered with [status] >= 400; [message] is the server's `error` text, shown to the user. */
class ApiException(val status: Int, message: String) : Exception(message)

/** An authenticated call was attempted with no session (no stored or refreshable token); nothing was sent. */
class NotLoggedInException : Exception("Not signed in")

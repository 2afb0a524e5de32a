package com.prirovia.gateway.network

enum class Status { SUCCESS, ERROR }

/** A gateway answer as the LiveData hold it: its status and, on success, its data. */
data class Resource<T>(val status: Status, val data: T?)

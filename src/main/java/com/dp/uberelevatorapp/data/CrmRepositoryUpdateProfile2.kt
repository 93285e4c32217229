package com.dp.uberelevatorapp.data

import com.dp.uberelevatorapp.domain.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CrmRepository.updateProfile(name: String, phone: String): Session = withContext(Dispatchers.IO) {
    session.updateUser(JSONObject(api.request("auth/profile", "PATCH", JSONObject().put("name", name.trim()).put("phone", phone.trim().ifBlank { JSONObject.NULL }))))
    session.user() ?: throw ApiException(401, "Please sign in again.")
}

/*
 * Builds full request URIs for order metadata, order files, markings and samples by putting a
 * versioned path after the host chosen for the environment. Every public function gets that host
 * from getEndpoint.
 */
package com.evnedor.readercomponent.services

import com.evnedor.readercomponent.common.Environment

/**
 * Service that construct the URI's
 */

internal object EndpointService {

    /**
     * The when has no else branch, so it must list every Environment value; a new value won't
     * compile until it is given a host here.
     */
    private fun getEndpoint(environment: Environment): String = when (environment) {
        Environment.LIVE -> "https://bookstreaming.publisher.example"
        Environment.QA -> "https://bookstreaming-qa.publisher.example"
    }

    public fun getOrderMetadataUri(orderId: String, environment: Environment): String =
        "${getEndpoint(environment)}/v1/order/metadata/$orderId"

    public fun getOrderFileUri(orderId: String, environment: Environment): String =
        "${getEndpoint(environment)}/v1/order/file/$orderId"

    public fun getOrderMarkingsUri(orderId: String, environment: Environment): String =
        "${getEndpoint(environment)}/v1/markings/$orderId"

    public fun getSynchronizeMarkingsUri(environment: Environment): String =
        "${getEndpoint(environment)}/v1/markings"

    public fun getSampleMetadataUri(identifier: String, environment: Environment): String =
        "${getEndpoint(environment)}/v1/sample/metadata/$identifier"

    public fun getSampleFileUri(identifier: String, environment: Environment): String =
        "${getEndpoint(environment)}/v1/sample/file/$identifier"

}

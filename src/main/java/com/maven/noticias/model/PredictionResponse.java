/*
 * Declares no fields or methods, so every instance holds no data.
 */
package com.maven.noticias.model;

public class PredictionResponse {
}

package org.rallavan.servlet;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * Reads an object named "s3:BUCKET/KEY" as a string. The endpoint is taken from
 * RALLAVAN_S3_ENDPOINT or the property rallavan.s3.endpoint; without one the client's defaults
 * apply.
 */
public class S3Reader {
	private final AmazonS3 s3;

	public S3Reader() {
		String endpoint = System.getenv("RALLAVAN_S3_ENDPOINT");
		if (endpoint == null)
			endpoint = System.getProperty("rallavan.s3.endpoint");
		AmazonS3ClientBuilder b = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true);
		if (endpoint != null)
			b.withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1")).withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()));
		s3 = b.build();
	}

	public String read(String name) {
		String path = name.substring("s3:".length());
		int idx = path.indexOf('/');
		return s3.getObjectAsString(path.substring(0, idx), path.substring(idx + 1));
	}
}

# Classifies the events of a population with a saved model. This file is a template: the plug-in fills in
# the value on each line that follows a 'REPLACE NEXT' line and runs the result with python3 (numpy,
# scikit-learn and Pillow). For each row of the events file it writes one line of class probabilities
# (percent) to the probabilities file, after a header line of class names, optionally the features of the
# last dense layer, and then the '.done' file the plug-in waits for.
import csv
import os
import pickle
from collections import Counter

import numpy as np
from PIL import Image

# REPLACE NEXT
imageDir = 'IMAGE_DIR'
# REPLACE NEXT
savedModel = 'SAVED_MODEL'
# REPLACE NEXT
testEventsFile = 'TEST_EVENTS_FILE'
# REPLACE NEXT
probabilitiesOutFile = 'PROBABILITIES_OUT_FILE'
# REPLACE NEXT
denseFeaturesOutFile = 'DENSE_FEATURES_OUT_FILE'
# REPLACE NEXT
doDenseFeatures = DO_DENSE_FEATURES
# REPLACE NEXT
imageExtension = 'IMAGE_EXTENSION'
# REPLACE NEXT
imagePrefixes, imageSuffixes = [IMAGE_PREFIXES], [IMAGE_SUFFIXES]
# REPLACE NEXT
imagePrefix, imageSuffix = 'IMAGE_PREFIX', 'IMAGE_SUFFIX'
# REPLACE NEXT
concatOffsets = [CONCAT_OFFSETS]


def readImage(path, size):
	"""Return the image as an array (height, width, 3) of values 0..1, resized to size (width, height)."""
	img = Image.open(path).convert('RGB')
	if img.size != tuple(size):
		img = img.resize(tuple(size))
	return np.asarray(img, dtype=np.float32) / 255.0


def conv2D(image, kernels):
	"""Correlate each colour channel with each kernel (zero padded, same size) and apply ReLU: (h, w, 3, k)."""
	h, w, c = image.shape
	kh, kw = len(kernels[0]), len(kernels[0][0])
	padded = np.pad(image, ((kh // 2, kh // 2), (kw // 2, kw // 2), (0, 0)))
	out = np.zeros((h, w, c, len(kernels)), dtype=np.float32)
	for k, kernel in enumerate(kernels):
		for dy in range(kh):
			for dx in range(kw):
				if kernel[dy][dx] != 0:
					out[:, :, :, k] += kernel[dy][dx] * padded[dy:dy + h, dx:dx + w, :]
	return np.maximum(out, 0)


def maxPool(maps, size):
	h, w = maps.shape[0] // size * size, maps.shape[1] // size * size
	m = maps[:h, :w].reshape((h // size, size, w // size, size) + maps.shape[2:])
	return m.max(axis=(1, 3))


def features(image, kernels, size):
	return maxPool(conv2D(image, kernels), size).ravel()


def eventNumber(name, prefix, suffix):
	"""The event number of an image file name: prefix ... zero-padded number + suffix + extension, else None."""
	end = suffix + '.' + imageExtension
	if not (name.startswith(prefix) and name.endswith(end)) or 'Conv2D' in name:		# not the explanation images
		return None
	stem = name[:len(name) - len(end)]
	digits = stem[len(stem.rstrip('0123456789')):]
	return digits if digits else None


def eventImageFiles():
	"""Map (mapping index, event number) to the image file."""
	prefixes = imagePrefixes or [imagePrefix.lstrip(os.sep)]
	suffixes = imageSuffixes or [imageSuffix]
	files = {}
	for name in os.listdir(imageDir):
		for k, (prefix, suffix) in enumerate(zip(prefixes, suffixes)):
			number = eventNumber(name, prefix, suffix)
			if number is not None:
				files[(k, int(number))] = os.path.join(imageDir, name)
	return files


def imageKey(event):
	"""The mapping index and local event number of a 0-based event of a (possibly concatenated) sample."""
	k = sum(1 for offset in concatOffsets if event > offset)
	return (k, event - concatOffsets[k - 1] - 1) if k > 0 else (0, event)


def hiddenFeatures(model, x):
	"""Activations of the last hidden (dense) layer."""
	activations = {'relu': lambda a: np.maximum(a, 0), 'tanh': np.tanh, 'identity': lambda a: a,
		'logistic': lambda a: 1 / (1 + np.exp(-a))}
	for coef, bias in zip(model.coefs_[:-1], model.intercepts_[:-1]):
		x = activations[model.activation](x @ coef + bias)
	return x


try:
	with open(savedModel, 'rb') as f:
		saved = pickle.load(f)
	model, classNames = saved['model'], saved['classNames']

	# The event number (1-based) is in the EventNumberDP column, else in the last column
	with open(testEventsFile, newline='') as f:
		rows = list(csv.reader(f))
	header = rows[0]
	column = next((i for i, h in enumerate(header) if 'EventNumberDP' in h), len(header) - 1)
	events = [int(float(row[column])) - 1 for row in rows[1:] if row]

	files = eventImageFiles()
	probabilities = np.zeros((len(events), len(classNames)))
	dense = None
	found = [i for i, e in enumerate(events) if imageKey(e) in files]
	if found:
		X = np.array([features(readImage(files[imageKey(events[i])], saved['imageSize']), saved['convKernels'],
			saved['poolSize']) for i in found])
		probabilities[found] = model.predict_proba(X) * 100
		if doDenseFeatures:
			hidden = hiddenFeatures(model, X)
			dense = np.zeros((len(events), hidden.shape[1]))
			dense[found] = hidden

	with open(probabilitiesOutFile, 'w') as f:
		f.write(', '.join(name.replace(',', ' ') for name in classNames) + '\n')
		for p in probabilities:
			f.write(', '.join('%.4f' % v for v in p) + '\n')
	if dense is not None:
		with open(denseFeaturesOutFile, 'w') as f:
			f.write(', '.join('Feature %d' % (i + 1) for i in range(dense.shape[1])) + '\n')
			for d in dense:
				f.write(', '.join('%.4f' % v for v in d) + '\n')

	counts = Counter(classNames[i] for i in probabilities[found].argmax(axis=1)) if found else Counter()
	print('Classified %d of %d events (the others have no image)' % (len(found), len(events)))
	for name in classNames:
		print('%s: %d' % (name, counts[name]))
finally:
	# The plug-in waits for this file, also when the script failed
	open(probabilitiesOutFile + '.done', 'w').close()

# Explains the prediction of a saved model for one event. This file is a template: the plug-in fills in the
# value on each line that follows a 'REPLACE NEXT' line and runs the result with python3 (numpy,
# scikit-learn and Pillow). Next to the event's image it writes <event>.prediction.xml (the class
# probabilities), one <event>.Conv2D_<n>.png per kernel of the Conv2D layer (its activation map) and
# <event>.Conv2D.occlusion.png: how much covering each part of the image lowers the predicted class (red).
import os
import pickle
import xml.etree.ElementTree as ET

import numpy as np
from PIL import Image

# REPLACE NEXT
imageDir = 'IMAGE_DIR'
# REPLACE NEXT
savedModel = 'SAVED_MODEL'
# REPLACE NEXT
explainEventNum = EXPLAIN_EVENT_NUM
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


def saveImage(values, fileName):
	"""Save an array (h, w, 3) of values >= 0 as a PNG, scaled so that its maximum is white."""
	top = values.max() if values.max() > 0 else 1
	Image.fromarray((values / top * 255).astype(np.uint8)).save(os.path.join(imageDir, fileName))


def eventNumber(name, prefix, suffix):
	"""The event number of an image file name: prefix ... zero-padded number + suffix + extension, else None."""
	end = suffix + '.' + imageExtension
	if not (name.startswith(prefix) and name.endswith(end)) or 'Conv2D' in name:		# not the explanation images
		return None
	stem = name[:len(name) - len(end)]
	digits = stem[len(stem.rstrip('0123456789')):]
	return digits if digits else None


# Find the event's image
k = sum(1 for offset in concatOffsets if explainEventNum > offset)
localEvent = explainEventNum - concatOffsets[k - 1] - 1 if k > 0 else explainEventNum
prefix = (imagePrefixes or [imagePrefix.lstrip(os.sep)])[k]
suffix = (imageSuffixes or [imageSuffix])[k]
number, imageFile = None, None
for name in sorted(os.listdir(imageDir)):
	digits = eventNumber(name, prefix, suffix)
	if digits is not None and int(digits) == localEvent:
		number, imageFile = digits, os.path.join(imageDir, name)
evt = str(explainEventNum).zfill(len(number))

with open(savedModel, 'rb') as f:
	saved = pickle.load(f)
model, classNames, kernels, poolSize = saved['model'], saved['classNames'], saved['convKernels'], saved['poolSize']
image = readImage(imageFile, saved['imageSize'])

# The prediction
probabilities = model.predict_proba([features(image, kernels, poolSize)])[0]
predicted = int(probabilities.argmax())
elem = ET.Element('Prediction', event=str(explainEventNum), predicted=classNames[predicted])
elem.text = ','.join('%.6f' % p for p in probabilities)
ET.ElementTree(elem).write(os.path.join(imageDir, evt + '.prediction.xml'))

# The activation maps of the Conv2D layer
maps = conv2D(image, kernels)
for i in range(len(kernels)):
	saveImage(maps[:, :, :, i], '%s.Conv2D_%d.png' % (evt, i + 1))

# Occlusion: cover each square of the image in turn and record the drop of the predicted class's log-odds
def logOdds(p):
	p = min(max(p, 1e-12), 1 - 1e-12)
	return np.log(p / (1 - p))


h, w = image.shape[:2]
patch = max(4, min(h, w) // 8)
drop = np.zeros((h, w), dtype=np.float32)
for y in range(0, h, patch):
	for x in range(0, w, patch):
		covered = image.copy()
		covered[y:y + patch, x:x + patch] = 0
		p = model.predict_proba([features(covered, kernels, poolSize)])[0][predicted]
		drop[y:y + patch, x:x + patch] = max(0.0, logOdds(probabilities[predicted]) - logOdds(p))
heat = image.mean(axis=2) * 0.5
overlay = np.stack([np.maximum(heat, drop / drop.max() if drop.max() > 0 else drop), heat, heat], axis=2)
saveImage(overlay, evt + '.Conv2D.occlusion.png')

print('Event %d (%s): predicted %s' % (explainEventNum, os.path.basename(imageFile), classNames[predicted]))
for name, p in zip(classNames, probabilities):
	print('%s: %.4f' % (name, p))
print('Largest drop of the log-odds when covered: %.4f' % drop.max())
